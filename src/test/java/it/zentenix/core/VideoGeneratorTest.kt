/*
 * Runs VideoGenerator against TestServer's local HTTPS server, whose client sends every host to
 * it. The tests cover a refused submit and job polling, checking the exceptions, the returned
 * VideoJob and the requested path.
 */
package it.zentenix.core

import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoGeneratorTest {
    private val server = TestServer()
    private val generator = VideoGenerator(server.client())
    private val config = ProviderConfig(baseUrl = server.baseUrl, apiKey = "sk-segreta")

    @After fun stop() = server.close()

    @Test fun refusedSubmitIsARejectionWithTheScrubbedDetail() {
        // A 422 reply whose message holds the API key. The exception's message shows the key
        // replaced by "[chiave rimossa]" and adds the HTTP code.
        server.enqueue("""{"error":{"message":"Foto non accettata per sk-segreta"}}""", code = 422)
        // The bytes begin with FF D8 FF, the start of a JPEG.
        val photo = Attachment(Attachment.Kind.IMAGE, byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1), "foto")
        val error = assertThrows(VideoRequestRejected::class.java) { runBlocking { generator.submit(config, photo) } }
        assertEquals("Richiesta mini video non accettata. (HTTP 422)\nDettaglio del provider: Foto non accettata per [chiave rimossa]", error.message)
        assertEquals("/api/v1/videos", server.server.takeRequest().url.encodedPath)
    }

    @Test fun pollAcceptsOnlyTheJobAskedFor() = runBlocking {
        // The first reply names another job id, so the first poll throws IllegalArgumentException.
        // The second reply gives job_1 with status completed and cost 1.5.
        server.enqueue("""{"id":"altro","status":"pending"}""")
        server.enqueue("""{"id":"job_1","status":"completed","usage":{"cost":1.5}}""")
        val error = runCatching { generator.poll(config, "job_1") }.exceptionOrNull()
        assertTrue(error is IllegalArgumentException)
        assertEquals(VideoJob("job_1", "completed", 1.5), generator.poll(config, "job_1"))
        // takeRequest returns the oldest recorded request, which is the first poll.
        assertEquals("/api/v1/videos/job_1", server.server.takeRequest().url.encodedPath)
    }
}
