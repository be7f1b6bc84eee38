/*
 * Uploads audio, prepared as WAV bytes, by POST to the host's validated origin and returns the
 * hosted link with its expiry. The OkHttp callback is turned into a suspend function, and
 * cancelling that function cancels the call. A reply is accepted only if it is 2xx JSON of at most
 * 16,384 bytes whose url matches the origin's host and port.
 */
package it.zentenix.core

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

class VideoAudioHosting(
    client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and gets the generic HTTP
     * error message.
     */
    private val client = client.newBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    suspend fun upload(host: VideoAudioHost, audio: Attachment, seconds: Int): HostedVideoAudio {
        val origin = host.validate()
        val wav = VideoAudio.prepare(audio, seconds)

        val request = Request.Builder()
            .url(origin)
            .header("X-ZenteNix-Client", "android")
            .post(wav.toRequestBody("audio/wav".toMediaType()))
            .build()

        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the HTTP call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A callback can arrive after cancellation, and a continuation that is no
                    // longer active is not resumed.
                    if (continuation.isActive) {
                        continuation.resumeWithException(
                            IOException("Caricamento audio interrotto. Nessun video richiesto e nessun secondo consumato."),
                        )
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val result = runCatching {
                        response.use { response ->
                            if (!response.isSuccessful) {
                                // For example, 403 gives the not-allowed message, and 500 gives
                                // the generic one with (HTTP 500).
                                val reason = when (response.code) {
                                    401, 403 -> "Caricamento audio non consentito dal server."
                                    429, 507 -> "Server audio temporaneamente pieno. Riprova pi\u00f9 tardi."
                                    else -> "Caricamento audio non riuscito (HTTP ${response.code})."
                                }
                                throw IOException("$reason Nessun video richiesto e nessun secondo consumato.")
                            }
                            val source = response.body?.source()
                                ?: throw IOException("Risposta del server audio vuota.")
                            // Buffer one byte past the limit so an oversized reply can be detected.
                            source.request(16_385)
                            // A body of exactly 16,384 bytes passes, and one of 16,385 bytes or
                            // more fails.
                            if (source.buffer.size > 16_384)
                                throw IllegalArgumentException("Risposta del server audio troppo grande.")
                            val returned = try {
                                val body = JSONObject(source.readUtf8())
                                // The code reads expires_at as seconds and scales it to
                                // milliseconds, so 1000 becomes 1000000. Overflow throws and is
                                // reported below as an invalid reply.
                                HostedVideoAudio(body.getString("url"), Math.multiplyExact(body.getLong("expires_at"), 1000L))
                            } catch (_: Exception) {
                                throw IOException("Risposta del server audio non valida.")
                            }
                            returned.validate()
                            val resultUrl = returned.url.toHttpUrlOrNull()!!
                            // Only host and port are compared, so a different scheme or path is
                            // still accepted.
                            require(resultUrl.host == origin.host && resultUrl.port == origin.port) {
                                "Il link audio deve appartenere al server configurato."
                            }
                            returned
                        }
                    }
                    // Any exception thrown above, including the size and origin checks, becomes a
                    // failed result.
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }
    }
}
