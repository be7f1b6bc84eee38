/*
 * Parses a server-sent event stream of JSON chunks and returns the full answer text. Each line is
 * read up to a newline, and `data:` lines are joined into one event. A blank line dispatches that
 * event: it is parsed, handed to onMetadata, and its delta content is appended to the answer, with
 * the running text reported to onText. Reading stops at `[DONE]` or at the end of the source. Text
 * is returned only if the stream completed or saw finish_reason `stop` and the text is not blank;
 * every other outcome throws IOException.
 */
package it.zentenix.core

import java.io.IOException

import okio.BufferedSource

import org.json.JSONObject

object SseReader {
  /**
   * MAX_LINE caps both a single raw line and the assembled data of one event. MAX_BODY caps the
   * total bytes consumed, newlines included.
   */
  private const val MAX_LINE = 128L * 1024L
  private const val MAX_BODY = 2L * 1024L * 1024L

  fun read(
    source: BufferedSource,
    onMetadata: (JSONObject) -> Unit = {},
    onText: (String) -> Unit,
  ): String {
    val answer = StringBuilder()
    val event = StringBuilder()
    var bytes = 0L
    var completed = false
    var naturallyStopped = false

    // This local function mutates answer, event, completed and naturallyStopped, which the read
    // loop shares.
    fun dispatch() {
      if (event.isEmpty()) return
      val raw = event.toString().trim()
      event.setLength(0)
      if (raw == "[DONE]") {
        completed = true
        return
      }
      val json = try {
        JSONObject(raw)
      } catch (_: Exception) {
        throw IOException("Il provider ha inviato uno stream non valido. Puoi disattivare lo streaming nelle impostazioni.")
      }
      if (json.has("error")) {
        throw IOException("Il provider ha interrotto la risposta. Il testo parziale non è stato salvato.")
      }
      onMetadata(json)
      val choice = json.optJSONArray("choices")?.optJSONObject(0) ?: return
      // Content that is absent or not a string is skipped by the safe cast.
      val text = choice.optJSONObject("delta")?.opt("content") as? String
      if (!text.isNullOrEmpty()) {
        answer.append(text)
        // onText gets the whole accumulated answer, not just the new delta.
        onText(answer.toString())
      }
      // A missing finish_reason yields an empty string, which matches no branch, so reading
      // continues.
      when (choice.optString("finish_reason")) {
        "stop" -> naturallyStopped = true

        "length" ->
          throw IOException("Risposta interrotta dal limite di token. Il testo parziale non è stato salvato.")

        "tool_calls", "content_filter", "error" ->
          throw IOException("Il provider non ha completato la risposta testuale. Il testo parziale non è stato salvato.")
      }
    }

    while (!completed && !source.exhausted()) {
      // The search stops after MAX_LINE+1 bytes. If no newline is found and the buffer holds at
      // most MAX_LINE bytes, the source is exhausted, and the rest is taken as the final line.
      val nl = source.indexOf('\n'.code.toByte(), 0, MAX_LINE + 1)
      if (nl < 0 && source.buffer.size > MAX_LINE) {
        throw IOException("Evento del provider troppo grande.")
      }
      val len = if (nl >= 0) nl else source.buffer.size
      // Adding 1 counts the newline. For example, a 10-byte line costs 11 bytes of the MAX_BODY
      // budget.
      bytes += len + if (nl >= 0) 1 else 0
      if (bytes > MAX_BODY) throw IOException("Risposta del provider troppo grande.")

      // Dropping the `\r` also accepts CRLF line endings.
      val line = source.readUtf8(len).removeSuffix("\r")
      if (nl >= 0) source.skip(1)

      if (line.isEmpty()) {
        dispatch()
      } else if (line.startsWith("data:")) {
        if (event.isNotEmpty()) event.append('\n')
        event.append(line.substring(5).removePrefix(" "))
        if (event.length > MAX_LINE) throw IOException("Evento del provider troppo grande.")
      }
    }
    // This flushes a final event that had no trailing blank line.
    if (!completed) dispatch()
    if (!completed && !naturallyStopped) {
      throw IOException("Connessione interrotta durante la risposta. Il testo parziale non è stato salvato.")
    }
    if (answer.isBlank()) throw IOException("Il modello non ha restituito testo. Prova un altro modello.")
    return answer.toString()
  }
}
