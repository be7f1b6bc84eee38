/*
 * Lists the selectable scenes for the miniature video. title and subtitle are Italian labels, and
 * VideoEditor joins title into its display title. direction is an English phrase that
 * VideoEditor.prompt inserts after "The miniature character is".
 */
package it.zentenix.core

/**
 * Entry names are what VideoEditor.toJson stores, so renaming one makes saved settings fall back
 * to defaults in fromJson.
 */
enum class VideoEnvironment(val title: String, val subtitle: String, val direction: String) {
    WINDOW("Davanzale", "Legno e luce calda", "sitting on a wooden window sill, soft-focus natural background through the window, warm daylight"),
    DESK("Scrivania", "Tra matite giganti", "on a wooden desk among giant pencils and notebooks, cozy desk lamp lighting and shallow depth of field"),
    FOREST("Bosco", "Muschio e lucciole", "on a moss-covered tree stump in an enchanted forest, giant leaves, subtle fireflies and soft shafts of sunlight"),
    BEACH("Spiaggia", "Sabbia e tramonto", "on a giant seashell on a sandy beach, tiny ocean waves in the background and golden sunset light"),
    CAFE("Caffetteria", "Una pausa in miniatura", "on a cafe table beside a giant ceramic coffee cup, warm bokeh lights and a welcoming softly blurred cafe background"),
    SPACE("Spazio", "Una finestra sulle stelle", "on the interior ledge of a space station window, Earth and stars in the background, cinematic blue and warm lighting; preserve the person's original clothing")
}
