/*
 * Pairs raw bytes and a label with an image or audio kind.
 */
package it.zentenix.core

data class Attachment(val kind: Kind, val bytes: ByteArray, val label: String) {
    enum class Kind { IMAGE, AUDIO }
}
