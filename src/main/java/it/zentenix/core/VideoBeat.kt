/*
 * Pairs a VideoAction with the two integer bounds from and until.
 */
package it.zentenix.core

data class VideoBeat(
    val action: VideoAction,
    val from: Int,
    val until: Int,
)
