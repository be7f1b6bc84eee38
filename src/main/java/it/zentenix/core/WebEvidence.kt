/*
 * Stores web-search evidence and round-trips it through JSON. fromJson returns empty evidence for
 * null or unparsable input. It clamps the search count to 0..100.
 */
package it.zentenix.core

import org.json.JSONArray
import org.json.JSONObject

data class WebEvidence(val sources: List<WebSource> = emptyList(), val searchRequests: Int = 0) {
  fun toJson(): JSONObject = JSONObject()
    .put("search_requests", searchRequests)
    .put("sources", JSONArray(sources.map { JSONObject().put("title", it.title).put("url", it.url) }))

  companion object {
    fun fromJson(raw: String?): WebEvidence {
      if (raw == null) return WebEvidence()
      return runCatching {
        val json = JSONObject(raw)
        val items = json.optJSONArray("sources") ?: JSONArray()
        // Only the first 20 slots are read, and unreadable entries are dropped. Duplicate URLs
        // keep their first occurrence, so fewer than 20 sources can result.
        val sources = (0 until minOf(items.length(), 20))
          .mapNotNull { i ->
            items.optJSONObject(i)?.webSource()
          }
          .distinctBy(WebSource::url)
        WebEvidence(sources, json.optInt("search_requests", 0).coerceIn(0, 100))
      }.getOrDefault(WebEvidence())
    }
  }
}
