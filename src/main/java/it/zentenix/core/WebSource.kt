package it.zentenix.core

import java.net.URI
import org.json.JSONObject

data class WebSource(val title: String, val url: String)

/**
 * Reads {title, url}; only http(s) URLs with a host are kept, and a blank title falls back to the
 * host.
 */
fun JSONObject.webSource(): WebSource? {
    val url = optString("url").trim()
    /**
     * URI throws on malformed strings, which gives null. A relative URL has no scheme and fails
     * the http(s) test.
     */
    val host = runCatching { URI(url) }.getOrNull()
        ?.takeIf { it.scheme.equals("http", true) || it.scheme.equals("https", true) }
        ?.host?.takeIf { it.isNotBlank() } ?: return null
    return WebSource(optString("title").trim().ifBlank { host }, url)
}
