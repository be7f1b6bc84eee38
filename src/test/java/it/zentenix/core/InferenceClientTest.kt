/*
 * Runs InferenceClient against TestServer. It covers a streamed chat answer with web citations, a
 * transcription whose first model is unavailable, and a routing decision that JevRouter turns into
 * a drawer. Each test queues replies before calling and then inspects the recorded requests in
 * order. Most tests use the server's own client. The transcription test instead trusts the server
 * for default clients, because it builds InferenceClient without one.
 */
package it.zentenix.core

import kotlinx.coroutines.runBlocking

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InferenceClientTest {
    private val server = TestServer()

    @After fun stop() = server.close()

    @Test fun streamedAnswerCarriesWebSources() = runBlocking {
        // Three citations: a blank title, a non-HTTP URL and a titled HTTPS link. Only the two
        // HTTPS ones are expected back, and the blank title falls back to the host name.
        val citations = listOf("https://example.org/a" to " ", "ftp://example.org/f" to "F", "https://news.example/b" to "Notizia")
            .joinToString(",") { (url, title) -> """{"type":"url_citation","url_citation":{"url":"$url","title":"$title"}}""" }
        // Server-sent events: two content deltas, then a usage-only event with no choices, then
        // the end marker.
        server.enqueue(
            """
            data: {"choices":[{"delta":{"content":"Ciao"}}]}

            data: {"choices":[{"delta":{"content":" mondo","annotations":[$citations]},"finish_reason":"stop"}]}

            data: {"choices":[],"usage":{"server_tool_use":{"web_search_requests":2}}}

            data: [DONE]

            """.trimIndent(),
            type = "text/event-stream",
        )
        val chunks = mutableListOf<String>()
        val config = ProviderConfig(baseUrl = "https://openrouter.ai/api/v1", apiKey = "k")
        val answer = InferenceClient(server.client()).answer(config, "sistema", "ciao", chunks::add)

        // Each callback receives the whole text so far, not just the new delta.
        assertEquals(listOf("Ciao", "Ciao mondo"), chunks)
        assertEquals("Ciao mondo", answer.text)
        assertEquals(listOf(WebSource("example.org", "https://example.org/a"), WebSource("Notizia", "https://news.example/b")), answer.web.sources)
        // The search count comes from the usage event, which arrives after the last content delta.
        assertEquals(2, answer.web.searchRequests)
        val request = server.server.takeRequest()
        assertEquals("/api/v1/chat/completions", request.url.encodedPath)
        val body = JSONObject(request.body!!.utf8())
        // The request asks for the web search tool and for usage in the stream, which is what
        // makes the usage event arrive.
        assertEquals("openrouter:web_search", body.getJSONArray("tools").getJSONObject(0).getString("type"))
        assertTrue(body.getJSONObject("stream_options").getBoolean("include_usage"))
    }

    // The client is built the default way: the mock server is trusted through the javax.net.ssl trust store.
    @Test fun unavailableTranscriptionLeavesTheFallbackToTheCaller() = runBlocking {
        // Must run before InferenceClient() is built, because the default client reads the trust
        // store.
        server.trustForDefaultClients()
        val client = InferenceClient()
        // The 503 answers the first transcription and the JSON answers the retry.
        server.enqueue("{}", code = 503)
        server.enqueue("""{"text":" ciao "}""")
        val config = ProviderConfig(baseUrl = server.baseUrl, apiKey = "k")
        val audio = Attachment(Attachment.Kind.AUDIO, ByteArray(64), "voce")

        val failure = runCatching { client.transcribe(config, audio) }.exceptionOrNull()
        // assertSame on the class requires exactly AudioUnavailable, not a subclass.
        assertSame(AudioUnavailable::class.java, failure?.javaClass)
        // The retry swaps in the fallback audio model and returns the text with its surrounding
        // spaces trimmed.
        assertEquals("ciao", client.transcribe(config.copy(audioModel = config.fallbackAudioModel()!!), audio))
        // The first request carried the primary model, and the retry the fallback.
        assertTrue(server.server.takeRequest().body!!.utf8().contains(AudioModels.PRIMARY))
        val retry = server.server.takeRequest()
        assertEquals("/api/v1/audio/transcriptions", retry.url.encodedPath)
        assertTrue(retry.body!!.utf8().contains(AudioModels.FALLBACK))
    }

    @Test fun jevDecisionChoosesTheDrawer() = runBlocking {
        val drawers = listOf(Drawer(id = "d1", name = "Calcio"), Drawer(id = "d2", name = "Scuola"))
        // The chosen value is drawer:d1 at 0.9, which parse should map back to the first drawer.
        server.enqueue(
            """{"answers":{"drawer":{"type":"choice","choice":"drawer:d1","confidence":0.9,
            "probabilities":{"drawer:d1":0.9,"drawer:d2":0.04,"new_topic":0.03,"unclear":0.03}}}}""",
        )
        val request = JevRouter.request("chi ha vinto ieri?", drawers, null)
        val decision = InferenceClient(server.client()).decide(ProviderConfig(apiKey = "k"), request)

        assertEquals(drawers[0], JevRouter.parse(decision, request, drawers))
        val sent = server.server.takeRequest()
        assertEquals("/api/v1/alpha/decisions", sent.url.encodedPath)
        // The decision request names JevRouter.MODEL as its model.
        assertEquals(JevRouter.MODEL, JSONObject(sent.body!!.utf8()).getString("model"))
    }
}
