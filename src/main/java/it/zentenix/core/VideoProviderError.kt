/*
 * Turns a raw provider error body into short, scrubbed display text. It parses the body as JSON
 * and gathers message-like text from the error object and from nested JSON strings. It then
 * removes the key, the request prompt, data URIs, URLs, bearer or sk- tokens and long opaque runs.
 * A body that is not JSON yields an empty string.
 */
package it.zentenix.core

import org.json.JSONArray
import org.json.JSONObject

internal object VideoProviderError {
    fun detail(raw: String, apiKey: String): String {
        // Reduce provider detail to bounded text, scrubbing echoed keys, prompts, images and URLs.
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return ""
        // Recursion stops past depth 6, so JSON nested inside strings cannot recurse without
        // limit; strings starting with "<" are dropped as markup.
        fun collect(value: Any?, depth: Int = 0): List<String> = when {
            depth > 6 -> emptyList()
            value is String -> runCatching { JSONObject(value) }.map { collect(it, depth + 1) }
                .getOrElse { if (value.trimStart().startsWith("<")) emptyList() else listOf(value) }

            // Only the first three array entries are read.
            value is JSONArray -> (0 until minOf(value.length(), 3)).flatMap { collect(value.opt(it), depth + 1) }

            // Reads these four fields in order, plus metadata.raw, which may itself hold a JSON
            // string.
            value is JSONObject -> listOf("message", "msg", "detail", "error").flatMap { collect(value.opt(it), depth + 1) } +
                    collect(value.optJSONObject("metadata")?.opt("raw"), depth + 1)

            else -> emptyList()
        }
        // With no error key, the whole body is searched.
        val error = root.opt("error") ?: root
        var readable = collect(error).distinct().joinToString(" · ")
        if (apiKey.isNotEmpty()) readable = readable.replace(apiKey, "[chiave rimossa]", ignoreCase = false)
        // Replace an echoed request prompt while keeping the surrounding provider wording.
        readable = readable.replace(
            VideoGenerator.PROMPT,
            "[prompt rimosso]",
            ignoreCase = false,
        )
        // Strip echoed image data, URLs, keys and long opaque tokens.
        readable = readable.replace(Regex("(?i)data:[^\\s\"'<>]+"), "[foto rimossa]")
        readable = readable.replace(Regex("(?i)https?://[^\\s\"'<>]+"), "[URL rimosso]")
        readable = readable.replace(Regex("(?i)bearer\\s+[^\\s\"'<>]+|sk-[A-Za-z0-9_-]+"), "[chiave rimossa]")
        readable = readable.replace(Regex("[A-Za-z0-9+/=_-]{80,}"), "[dati rimossi]")
        readable = readable.replace(Regex("[\\p{Cc}\\p{Cf}]"), " ").trim()
        // Example: 700 characters of text become the first 600 plus an ellipsis.
        return if (readable.length > 600) readable.take(600) + "…" else readable
    }
}
