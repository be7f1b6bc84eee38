/*
 * Six categories grouping VideoAction entries, each with an Italian title.
 */
package it.zentenix.core

enum class VideoActionCategory(val title: String) {
    EMOTIONS("Emozioni"), GESTURES("Gesti"), MOVEMENT("Movimento"),
    OBJECTS("Oggetti"), GAGS("Gag"), MAGIC("Magia")
}
