@file:JvmName("PromptsKt")

package it.zentenix.core

import org.json.JSONArray

/**
 * Non-string elements are skipped; a null array yields an empty list.
 */
fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).mapNotNull { i -> opt(i) as? String }
