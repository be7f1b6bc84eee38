/*
 * Feeds raw SSE text through SseReader.read from an okio Buffer. The tests check the returned
 * text, the onText and onMetadata callbacks, and the IOException messages for streams that end
 * badly.
 */
package it.zentenix.core

import java.io.IOException

import okio.Buffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SseReaderTest {
    private fun read(stream: String, onMetadata: (org.json.JSONObject) -> Unit = {}, onText: (String) -> Unit = {}) =
        SseReader.read(Buffer().writeUtf8(stream), onMetadata, onText)

    /**
     * Returns the message of the IOException the read must throw; !! fails the test if that
     * message is null.
     */
    private fun failure(stream: String) = assertThrows(IOException::class.java) { read(stream) }.message!!

    @Test fun doneEndsTheStream() {
        var metadata = 0
        val texts = mutableListOf<String>()
        // A comment line and CRLF endings are accepted. Both JSON events reach onMetadata (two
        // calls), though only one carries text. The error event after [DONE] is never read, since
        // no failure is raised.
        val text = read(
            ": commento\r\ndata: {\"id\":\"x\"}\r\n\r\ndata: {\"choices\":[{\"delta\":{\"content\":\"Ciao\"}}]}\n\n" +
                "data: [DONE]\n\ndata: {\"error\":{}}\n\n",
            { metadata++ }, texts::add,
        )
        assertEquals("Ciao", text)
        assertEquals(listOf("Ciao"), texts)
        assertEquals(2, metadata)
    }

    @Test fun stopWithoutDoneEndsOnTheLastUnterminatedEvent() {
        // The last event has no blank line after it, yet it is used because it carries
        // finish_reason stop.
        assertEquals("Ciao", read("data: {\"choices\":[{\"delta\":{\"content\":\"Ciao\"},\"finish_reason\":\"stop\"}]}"))
    }

    @Test fun streamClosingWithoutDoneOrStopFails() {
        assertTrue(failure("data: {\"choices\":[{\"delta\":{\"content\":\"Ciao\"}}]}\n\n").startsWith("Connessione interrotta"))
    }

    /**
     * Four failing streams: an error object, malformed JSON, finish_reason length, and [DONE]
     * before any text.
     */
    @Test fun faultyEventsFail() {
        assertTrue(failure("data: {\"error\":{\"message\":\"x\"}}\n\n").contains("interrotto la risposta"))
        assertTrue(failure("data: {non json\n\n").contains("stream non valido"))
        assertTrue(failure("data: {\"choices\":[{\"delta\":{\"content\":\"Ci\"},\"finish_reason\":\"length\"}]}\n\n").contains("limite di token"))
        assertTrue(failure("data: [DONE]\n\n").contains("non ha restituito testo"))
    }
}
