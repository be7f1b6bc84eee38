/*
 * Holds how many images were used on a day and how many remain.
 */
package it.zentenix.app

data class ImageAllowance(val used: Int, val day: String) {
    val remaining: Int get() = (25 - used).coerceAtLeast(0)
}
