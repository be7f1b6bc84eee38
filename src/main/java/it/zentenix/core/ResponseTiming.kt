/*
 * Stores one response's timing figures and round-trips them through a JSON object with snake_case
 * keys, so they can be saved as a string and restored with fromJson.
 */
package it.zentenix.core

import org.json.JSONObject

/** Timings of a single response, in milliseconds, plus the number of calls made. */
data class ResponseTiming(
    val analysisMs: Long,
    val retrievalMs: Long,
    val answerMs: Long,
    val firstTextMs: Long,
    val totalMs: Long,
    val calls: Int
) {
    /**
     * Key names here must match those read in fromJson, or saved timings stop parsing.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("analysis_ms", analysisMs)
            .put("retrieval_ms", retrievalMs)
            .put("answer_ms", answerMs)
            .put("first_text_ms", firstTextMs)
            .put("total_ms", totalMs)
            .put("calls", calls)

    companion object {
        // Yields null for null input, malformed JSON, or any missing or non-numeric key, because
        // the getLong and getInt failures are caught by runCatching.
        fun fromJson(raw: String?): ResponseTiming? = runCatching {
            if (raw == null) return null
            val json = JSONObject(raw)
            ResponseTiming(
                analysisMs = json.getLong("analysis_ms"),
                retrievalMs = json.getLong("retrieval_ms"),
                answerMs = json.getLong("answer_ms"),
                firstTextMs = json.getLong("first_text_ms"),
                totalMs = json.getLong("total_ms"),
                calls = json.getInt("calls")
            )
        }.getOrNull()
    }
}
