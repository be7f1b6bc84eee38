/*
 * Collects web-search evidence across successive stream JSON chunks passed to accept. result then
 * snapshots what was gathered so far as a WebEvidence.
 */
package it.zentenix.core

import org.json.JSONObject

class WebEvidenceCollector {
  private var searches = 0
  private val sources = linkedMapOf<String, WebSource>()

  fun accept(json: JSONObject) {
    val usage = json.optJSONObject("usage")
      ?.optJSONObject("server_tool_use")
      ?.opt("web_search_requests") as? Number
    // Values outside 0..100 are ignored. Otherwise the largest count reported so far is kept.
    usage?.toInt()?.takeIf { it in 0..100 }?.let { searches = maxOf(searches, it) }

    val choice = json.optJSONArray("choices")?.optJSONObject(0) ?: return
    // Annotations are read from both a full message and a streaming delta.
    listOf(choice.optJSONObject("message"), choice.optJSONObject("delta"))
      .forEach { message ->
        val annotations = message?.optJSONArray("annotations") ?: return@forEach
        for (i in 0 until minOf(annotations.length(), 100)) {
          val item = annotations.optJSONObject(i) ?: continue
          if (item.optString("type") != "url_citation") continue
          val source = item.optJSONObject("url_citation")?.webSource() ?: continue
          // At most 20 distinct URLs are kept, in first-seen order. A repeated URL replaces its
          // source but keeps its original position in the linked map.
          if (sources.size < 20 || sources.containsKey(source.url)) sources[source.url] = source
        }
      }
  }

  fun result() = WebEvidence(sources.values.toList(), searches)
}
