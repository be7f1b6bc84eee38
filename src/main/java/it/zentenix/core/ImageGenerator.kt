/*
 * Sends a text prompt, with an optional reference photo, to a provider's image endpoint and turns
 * the reply into a GeneratedImage. generate checks the config and inputs, builds a JSON body, and
 * turns OkHttp's asynchronous callback into a suspending call. The response is capped in size,
 * then parse decodes the single base64 image and detects its format from its leading bytes.
 * Client-side rejections surface as ImageRequestRejected, while network, server and parse failures
 * surface as IOException whose message says the attempt still counts for today.
 */
package it.zentenix.core

import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client never retries a failed connection and never follows redirects, and one call
 * may take at most 210 seconds overall.
 */
class ImageGenerator(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS)
        .callTimeout(210, TimeUnit.SECONDS).retryOnConnectionFailure(false)
        .followRedirects(false).followSslRedirects(false).build(),
) {
    suspend fun generate(config: ProviderConfig, prompt: String, reference: Attachment? = null): GeneratedImage {
        config.validate()
        require(prompt.isNotBlank() && prompt.length <= 4000) { "Descrivi l'immagine in massimo 4.000 caratteri." }
        val body = JSONObject().put("model", MODEL).put("prompt", prompt.trim()).put("", 1)
        reference?.let {
            // The reference must be an image of at most 8 MiB, and its data URL is always labelled
            // JPEG whatever the actual bytes are.
            require(it.kind == Attachment.Kind.IMAGE && it.bytes.isNotEmpty() && it.bytes.size <= 8 * 1024 * 1024) { "Foto di riferimento non valida o troppo grande." }
            val url = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(it.bytes)
            body.put("input_references", JSONArray()
                .put(JSONObject().put("type", "image_url")
                    .put("image_url", JSONObject().put("url", url))))
        }
        val request = Request.Builder()
            .url(config.baseUrl.trim() + "/images")
            .header("Authorization", "Bearer ${config.apiKey.trim()}")
            .header("X-Title", "ZenteNix Android")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Cancelling the coroutine cancels the HTTP call, which then reaches onFailure; the
        // isActive checks stop a second resume after cancellation.
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(IOException("Generazione interrotta o connessione scaduta. Il tentativo resta conteggiato per oggi."))
                }
                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        response.use {
                            if (!response.isSuccessful) {
                                val message = when (response.code) {
                                    401, 403 -> "API key non valida o accesso a Muse Image negato."
                                    402 -> "Credito del provider insufficiente."
                                    404 -> "Muse Image non disponibile sull'URL configurato. Usa un provider con API immagini compatibile."
                                    429 -> "Limite del provider raggiunto. Attendi e riprova."
                                    else -> "Generazione non riuscita (HTTP ${response.code})."
                                }
                                // Statuses 400 and 422 get the generic message but are still
                                // thrown as rejections, without the counted-attempt suffix; any
                                // other failing status, such as 500, becomes an IOException.
                                if (response.code in listOf(400, 401, 402, 403, 404, 422, 429)) throw ImageRequestRejected(message)
                                throw IOException("$message Il tentativo resta conteggiato per oggi.")
                            }
                            val source = response.body?.source() ?: throw IOException("Risposta immagini vuota.")
                            // Buffer one byte past the limit to detect oversized responses.
                            source.request(25_165_825L)
                            // More than 24 MiB buffered means the body is oversized; this require
                            // throws IllegalArgumentException, which runCatching passes to the
                            // caller unchanged.
                            require(source.buffer.size <= 25_165_824L) { "Immagine restituita troppo grande." }
                            parse(source.readUtf8())
                        }
                    }
                    // The result is either the parsed image or whichever exception was thrown
                    // inside runCatching.
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }
    }

    internal fun parse(raw: String): GeneratedImage = try {
        val json = JSONObject(raw)
        require(!json.has("error"))
        val data = json.getJSONArray("data")
        require(data.length() == 1)
        val bytes = Base64.getDecoder().decode(data.getJSONObject(0).getString("b64_json"))
        // The 12-byte minimum keeps the format checks below in bounds, since the WebP test reads
        // bytes up to offset 11.
        require(bytes.size in 12..16 * 1024 * 1024)
        val mime = when {
            bytes.take(8).toByteArray().contentEquals(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) -> "image/png"
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() -> "image/jpeg"
            String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> error("Unknown image format")
        }
        // optDouble yields NaN when "cost" is missing, so a missing, non-finite or negative cost
        // all become null.
        val cost = json.optJSONObject("usage")?.optDouble("cost")?.takeIf { it.isFinite() && it >= 0.0 }
        GeneratedImage(bytes, mime, cost)
    } catch (_: Exception) {
        throw IOException("Il provider non ha restituito una singola immagine PNG, JPEG o WebP valida. Il tentativo resta conteggiato per oggi.")
    }

    companion object {
        const val MODEL = "meta/muse-image"
    }
}
