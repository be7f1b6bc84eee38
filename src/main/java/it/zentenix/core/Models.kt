/*
 * Normalizes text for matching by lowercasing it, stripping accents and collapsing runs of
 * non-alphanumeric characters to single spaces.
 */
package it.zentenix.core

import java.text.Normalizer

fun normalized(value: String): String =
    Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
        .replace("\\p{M}".toRegex(), "")
        .replace("[^\\p{L}\\p{N}]+".toRegex(), " ")
        .trim()
