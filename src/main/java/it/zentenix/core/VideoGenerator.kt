/*
 * Submits image-to-video jobs to a provider's /videos endpoint, polls their status and downloads
 * the finished MP4. The class copies the caller's OkHttpClient with its own timeouts and with
 * retries and redirects turned off. Every request goes through request, which re-validates the
 * ProviderConfig and adds the bearer key. Every call runs through execute, which turns OkHttp's
 * async callback into a cancellable coroutine and maps HTTP errors to user messages. Callers
 * submit, poll the returned id until the job finishes, then download with that same id.
 */
package it.zentenix.core

import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlin.text.Charsets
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

class VideoGenerator(client: OkHttpClient = OkHttpClient()) {
    /**
     * Connection retries are off, so a submit whose connection drops is not silently sent again,
     * matching the onFailure message that promises no automatic resend.
     */
    private val client = client.newBuilder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun validate(config: ProviderConfig, reference: Attachment) {
        config.validate()
        // The lower bound of 3 bytes guarantees that the three-byte signature check on the next
        // line can index bytes 0..2 without going out of bounds.
        require(reference.kind == Attachment.Kind.IMAGE && reference.bytes.size in 3..MAX_IMAGE_BYTES) { "Aggiungi una foto di riferimento valida (massimo 8 MB)." }
        // FF D8 FF is the JPEG start-of-image marker followed by the first marker byte, so only
        // JPEG data passes, which matches the image/jpeg data URL built in submit.
        require(reference.bytes[0] == 0xFF.toByte() && reference.bytes[1] == 0xD8.toByte() && reference.bytes[2] == 0xFF.toByte()) { "La foto deve essere in formato JPEG." }
    }

    suspend fun submit(
        config: ProviderConfig, reference: Attachment,
        model: VideoModel = VideoModel.WAN,
        editor: VideoEditor = VideoEditor(),
        audio: HostedVideoAudio? = null
    ): VideoJob {
        // Validation runs before any network work, so a bad photo, an editor problem or missing
        // HEYGEN audio fails before anything is sent.
        validate(config, reference)
        editor.problem(model)?.let { throw IllegalArgumentException(it) }
        if (model == VideoModel.HEYGEN) {
            requireNotNull(audio) { "Carica prima la registrazione sul server audio HTTPS." }
            audio.validate()
        }
        val image = JSONObject().put("type", "image_url").put("image_url", JSONObject()
            .put("url", "data:image/jpeg;base64,${Base64.getEncoder().encodeToString(reference.bytes)}"))
        val payload = JSONObject().put("model", model.id).put("resolution", model.resolution)
        // HEYGEN gets no duration or top-level prompt; its prompt goes into the provider options
        // as motion_prompt instead.
        if (model != VideoModel.HEYGEN) payload.put("duration", editor.generatedSeconds(model)).put("prompt", editor.prompt(model))
        when (model) {
            VideoModel.HEYGEN -> payload
                .put("input_references", JSONArray().put(image).put(JSONObject().put("type", "audio_url")
                    .put("audio_url", JSONObject().put("url", audio!!.url))))
                .put("aspect_ratio", "9:16")
                .put("provider", JSONObject().put("options", JSONObject().put("heygen",
                    JSONObject().put("motion_prompt", editor.prompt(model)).put("expressiveness", "medium"))))
            VideoModel.WAN -> payload
                .put("input_references", JSONArray().put(image))
                .put("aspect_ratio", "9:16")
                .put("generate_audio", false)
            VideoModel.GROK -> payload.put("input_references", JSONArray().put(image)).put("aspect_ratio", "9:16")
            // error throws IllegalStateException, so choosing HAILUO fails here before a request
            // is built.
            VideoModel.HAILUO -> error("MiniMax non è più disponibile per nuove generazioni.")
        }
        // An empty suffix posts to the bare collection, so a base URL ending in "/v1/ " becomes
        // ".../v1/videos" after trim and trimEnd.
        val request = request(config, "").post(payload.toString().toRequestBody("application/json".toMediaType())).build()
        return execute(request, submitting = true) { parse(it.json()) }
    }

    suspend fun poll(config: ProviderConfig, id: String): VideoJob {
        require(ID.matches(id)) { "Identificativo video non valido." }
        val request = request(config, "/$id").get().build()
        // The id in the reply must equal the requested id; otherwise parse's result is rejected
        // and the caller gets an IllegalArgumentException, not a job for another video.
        return execute(request) { parse(it.json()).also { job -> require(job.id == id) { "Il provider ha restituito un video diverso da quello richiesto." } } }
    }

    suspend fun download(config: ProviderConfig, id: String, target: File) {
        require(ID.matches(id)) { "Identificativo video non valido." }
        execute(request(config, "/$id/content?index=0").get().build()) { response ->
            val body = response.body ?: throw IOException("Video non disponibile.")
            val type = body.contentType()
            require(type != null && type.type == "video" && type.subtype == "mp4") { "Il provider non ha restituito un video MP4." }
            // This early check uses the declared length; the running total in the copy loop below
            // enforces the same cap on the bytes actually read.
            require(body.contentLength() <= MAX_VIDEO_BYTES) { "Video troppo grande." }
            try {
                body.byteStream().use { input -> target.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var total = 0L
                    while (true) {
                        val count = input.read(buffer); if (count < 0) break
                        // The total is checked before writing, so the file never holds more than
                        // MAX_VIDEO_BYTES (67108864 bytes).
                        total += count; require(total <= MAX_VIDEO_BYTES) { "Video troppo grande." }
                        output.write(buffer, 0, count)
                    }
                    require(total >= 12) { "Video vuoto o incompleto." }
                    // The data is synced to disk before the file is reopened to check its header.
                    output.fd.sync()
                } }
                // An MP4 file carries the "ftyp" box type at bytes 4..7.
                target.inputStream().use { input ->
                    val header = ByteArray(12); val count = input.read(header)
                    // The header check needs all 12 bytes, and bytes 4..7 must read "ftyp" as
                    // ASCII.
                    require(count == 12 && String(header, 4, 4, Charsets.US_ASCII) == "ftyp") { "Il file restituito non è un MP4 valido." }
                }
            } catch (error: Exception) { target.delete(); throw error }
        }
    }

    private fun request(config: ProviderConfig, suffix: String): Request.Builder {
        config.validate()
        return Request.Builder()
            .url("${config.baseUrl.trim().trimEnd('/')}/videos$suffix")
            .header("Authorization", "Bearer ${config.apiKey.trim()}").header("X-Title", "ZenteNix Android")
    }

    private fun Response.json(): String {
        val source = body?.source() ?: throw IOException("Risposta video vuota.")
        // The request asks to buffer one byte more than the limit; a buffer above MAX_JSON_BYTES
        // means the body is over 262144 bytes and is rejected before it is decoded.
        source.request(MAX_JSON_BYTES + 1L)
        require(source.buffer.size <= MAX_JSON_BYTES) { "Risposta video troppo grande." }
        return source.readUtf8()
    }

    /**
     * Every exception inside, including JSON errors and failed require calls, is replaced by one
     * IOException, so callers see a single message for any malformed reply.
     */
    internal fun parse(raw: String): VideoJob = try {
        val root = JSONObject(raw)
        val id = root.getString("id"); val status = root.getString("status")
        require(ID.matches(id) && status in setOf("pending", "in_progress", "completed", "failed", "cancelled", "expired"))
        // A non-null error field is accepted only with a failed, cancelled or expired status.
        require(!root.has("error") || root.isNull("error") || status in setOf("failed", "cancelled", "expired"))
        val usage = root.optJSONObject("usage")
        // optDouble gives NaN when cost is missing, and takeIf turns NaN, infinities and negatives
        // into null.
        val cost = usage?.optDouble("cost")?.takeIf { it.isFinite() && it >= 0 }
        VideoJob(id, status, cost)
    } catch (error: Exception) {
        throw IOException("Risposta video non valida. Il tentativo non viene ripetuto automaticamente.")
    }

    private suspend fun <T> execute(request: Request, submitting: Boolean = false, read: (Response) -> T): T =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Cancelling the coroutine also cancels the OkHttp call.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // The isActive check keeps a cancelled coroutine from being resumed. The
                    // message depends on submitting: a lost submit has an uncertain outcome, while
                    // a lost poll or download can be retried.
                    if (continuation.isActive) continuation.resumeWithException(IOException(
                        if (submitting) "Invio interrotto: l’esito è incerto e i secondi restano conteggiati. Nessun nuovo invio automatico." else "Connessione interrotta. Puoi riprendere il recupero dello stesso video."))
                }
                override fun onResponse(call: Call, response: Response) {
                    // runCatching captures both the HTTP error thrown below and any exception from
                    // read, and response.use closes the body in both cases.
                    val result = runCatching {
                        response.use {
                            if (!it.isSuccessful) {
                                val apiKey = request.header("Authorization").orEmpty().removePrefix("Bearer ")
                                val diagnosis = when (it.code) { 401, 403 -> "API key non valida o accesso al modello video negato."
                                    402 -> "Credito del provider insufficiente."; 429 -> "Limite del provider raggiunto. Riprova più tardi."
                                    413 -> "La foto supera il limite del provider. Scegli una foto più leggera."
                                    400, 422 -> "Richiesta mini video non accettata."; 404 -> "Mini video non disponibile sul provider configurato."
                                    else -> "Servizio video non disponibile." }
                                // The key is passed to VideoProviderError.detail together with the
                                // error body; if that read or its handling throws, the detail is
                                // simply left empty.
                                val detail = runCatching { VideoProviderError.detail(it.json(), apiKey) }.getOrDefault("")
                                val message = buildString {
                                    append(diagnosis).append(" (HTTP ").append(it.code).append(")")
                                    if (detail.isNotBlank()) append("\nDettaglio del provider: ").append(detail)
                                }
                                // Only a submit that fails with one of these codes becomes
                                // VideoRequestRejected; for example, a submit answered with 500,
                                // or any failing poll, gives a plain IOException.
                                val rejected = submitting && it.code in setOf(400, 401, 402, 403, 404, 413, 422, 429)
                                throw if (rejected) VideoRequestRejected(message) else IOException(message)
                            }
                            read(it)
                        }
                    }
                    if (continuation.isActive) continuation.resumeWith(result)
                }
            })
        }

    companion object {
        /**
         * This cap of 64 MiB is public and is enforced both on the declared length and on the
         * streamed total in download.
         */
        const val MAX_VIDEO_BYTES = 64L * 1024L * 1024L
        private const val MAX_IMAGE_BYTES = 8 * 1024 * 1024
        private const val MAX_JSON_BYTES = 256L * 1024L
        const val PROMPT = "A 4-second continuous cinematic video directly based on the provided reference photo. The AI must accurately replicate the person's identity, gender, exact facial features, hairstyle, and current clothing from the image, transforming them into a tiny, hyper-realistic miniature character with a stylized, slightly oversized head. The character is sitting on a wooden window sill. A giant human hand enters the frame from the bottom left, holding a mini soft-serve vanilla ice cream cone. The miniature character reacts with wide, excited eyes, smiles brightly, and eagerly reaches out both tiny hands to physically take the mini ice cream cone from the giant fingers. Soft-focus natural background through the window, warm daylight, 8k, photorealistic textures, smooth natural motion."
        /**
         * Ids must be 1 to 160 letters, digits, underscores or hyphens; poll and download check
         * this before putting the id into the URL path.
         */
        private val ID = Regex("[A-Za-z0-9_-]{1,160}")
    }
}
