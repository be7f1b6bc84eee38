/*
 * Sends chat, decision and audio-transcription requests to an HTTP provider and turns each reply
 * into text or an exception with a user-facing message. The public methods check the config and
 * build an OkHttp request. The chat methods also pass through request, which builds the messages
 * JSON. Every path ends in execute, which turns OkHttp's asynchronous callback into a suspend
 * result. A reply is read either as one JSON body, capped at 2 MiB, or as a server-sent event
 * stream passed to SseReader. Text goes to onText and whole JSON objects go to onMetadata.
 */
package it.zentenix.core

import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The default client fails a slow connect after 20 s and a stalled read after 120 s, and it caps
 * the whole call at 150 s. Redirects are not followed, so a 3xx reply reaches the error mapping in
 * execute.
 */
class InferenceClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) : Inference {
    /**
     * Produces the main answer with a fixed budget of 4000 tokens and no attachment. Web search is
     * enabled only when the config allows it.
     */
    override suspend fun answer(
        config: ProviderConfig,
        system: String,
        user: String,
        onText: (String) -> Unit,
    ): InferenceAnswer {
        val evidence = WebEvidenceCollector()
        // The flag is computed once, so the body's tools field and the evidence filter always
        // agree. Without web search, metadata is dropped and evidence.result() reflects an empty
        // collector.
        val webSearchAvailable = config.usesWebSearch()
        val text = request(
            config,
            config.model,
            system,
            user,
            null,
            4_000,
            config.streamAnswers,
            webSearchAvailable,
            { metadata -> if (webSearchAvailable) evidence.accept(metadata) },
            onText,
        )
        // When streaming, text has already reached onText chunk by chunk. Otherwise the full text
        // is delivered here in one call, so a caller always gets onText at least once on success.
        if (!config.streamAnswers) onText(text)
        return InferenceAnswer(text, evidence.result())
    }

    /**
     * Posts the caller's JSON unchanged and returns the provider's whole JSON reply as a string.
     * No choices or text are extracted, because execute returns early when decisions is true.
     */
    override suspend fun decide(config: ProviderConfig, request: JSONObject): String {
        config.validate()
        require(config.usesJev()) { "Jev richiede il provider OpenRouter e la classificazione attiva." }
        val http = Request.Builder()
            .url("${config.baseUrl.trim()}/alpha/decisions")
            .header("Authorization", "Bearer ${config.apiKey.trim()}")
            .header("X-Title", "ZenteNix Android")
            .post(request.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return execute(http, streaming = false, transcription = false, decisions = true, onText = {})
    }

    override suspend fun complete(
        config: ProviderConfig,
        model: String,
        system: String,
        user: String,
        attachment: Attachment?,
        maxTokens: Int,
    ): String = request(config, model, system, user, attachment, maxTokens, false, onText = {})

    override suspend fun stream(
        config: ProviderConfig,
        model: String,
        system: String,
        user: String,
        maxTokens: Int,
        onText: (String) -> Unit,
    ): String = request(config, model, system, user, null, maxTokens, true, onText = onText)

    /**
     * The checks run before any network work, so a wrong kind, a blank model or an audio file over
     * 8 MiB fails at once. When the config does not use transcription, the call goes to the
     * Inference interface's default implementation instead.
     */
    override suspend fun transcribe(config: ProviderConfig, attachment: Attachment): String {
        config.validate()
        require(attachment.kind == Attachment.Kind.AUDIO) { "Allegato audio richiesto." }
        require(config.audioModel.isNotBlank()) { "Configura il modello audio nelle impostazioni." }
        require(attachment.bytes.size <= 8 * 1024 * 1024) { "Allegato troppo grande (massimo 8 MB)." }
        if (!config.usesTranscription()) return super.transcribe(config, attachment)
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("model", config.audioModel.trim())
            .addFormDataPart("response_format", "json")
            .addFormDataPart("file", "recording.wav", attachment.bytes.toRequestBody("audio/wav".toMediaType()))
            .build()
        val http = Request.Builder()
            .url("${config.baseUrl.trim()}/audio/transcriptions")
            .header("Authorization", "Bearer ${config.apiKey.trim()}")
            .header("X-Title", "ZenteNix Android")
            .post(body)
            .build()
        return execute(http, streaming = false, transcription = true, onText = {})
    }

    /**
     * Shared by answer, complete and stream. It builds the body, adds the options from the two
     * helpers, and hands the result to execute.
     */
    private suspend fun request(
        config: ProviderConfig,
        model: String,
        system: String,
        user: String,
        attachment: Attachment?,
        maxTokens: Int,
        streaming: Boolean,
        webSearch: Boolean = false,
        onMetadata: (JSONObject) -> Unit = {},
        onText: (String) -> Unit,
    ): String {
        config.validate()
        require(model.isNotBlank()) { "Configura un modello compatibile con questo allegato nelle impostazioni." }
        // Without an attachment, content is a plain string. With one, it becomes a two-part array:
        // the user text first, then the media part.
        val content = if (attachment == null) user else {
            // The check is on raw bytes. Base64 grows them by about 4/3, so an 8 MiB file becomes
            // roughly 11.2 MB of JSON text.
            require(attachment.bytes.size <= 8 * 1024 * 1024) { "Allegato troppo grande (massimo 8 MB)." }
            val media = Base64.getEncoder().encodeToString(attachment.bytes)
            val item = when (attachment.kind) {
                // Images are always labelled JPEG and audio always WAV, whatever the bytes really
                // contain.
                Attachment.Kind.IMAGE -> JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$media"))
                Attachment.Kind.AUDIO -> JSONObject().put("type", "input_audio").put("input_audio", JSONObject().put("data", media).put("format", "wav"))
            }
            JSONArray().put(JSONObject().put("type", "text").put("text", user)).put(item)
        }
        val body = JSONObject()
            .put("model", model.trim())
            .put("stream", streaming)
            .put("max_tokens", maxTokens)
            .put(
                "messages",
                JSONArray()
                    .put(JSONObject().put("role", "system").put("content", system))
                    .put(JSONObject().put("role", "user").put("content", content)),
            )
        // This runs before applyWebSearch. Each helper writes different keys, so neither
        // overwrites the other.
        applyProviderOptions(body, config, model)
        if (webSearch) {
            applyWebSearch(body)
            // This asks the stream to include a usage chunk, but only when web search and
            // streaming are both on.
            if (streaming) body.put("stream_options", JSONObject().put("include_usage", true))
        }
        val request = Request.Builder()
            .url("${config.baseUrl.trim()}/chat/completions")
            .header("Authorization", "Bearer ${config.apiKey.trim()}")
            .header("X-Title", "ZenteNix Android")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return execute(request, streaming, transcription = false, onMetadata = onMetadata, onText = onText)
    }

    private suspend fun execute(
        request: Request,
        streaming: Boolean,
        transcription: Boolean,
        decisions: Boolean = false,
        onMetadata: (JSONObject) -> Unit = {},
        onText: (String) -> Unit,
    ): String = suspendCancellableCoroutine { continuation ->
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call. OkHttp then reports onFailure, which the
        // isActive guard ignores.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val message = "Connessione non riuscita o scaduta. Controlla rete e URL del provider."
                // The isActive check stops a second resume after a cancellation.
                if (continuation.isActive) {
                    // A transcription failure uses AudioUnavailable, so callers can treat it apart
                    // from other I/O errors.
                    continuation.resumeWithException(if (transcription) AudioUnavailable(message) else IOException(message))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                runCatching {
                    response.use {
                        // The order matters. Codes 401 and 403 are matched before the 3xx range
                        // and the catch-all, so each known code gets its own message.
                        if (!it.isSuccessful) {
                            val message = when (it.code) {
                                401, 403 -> "API key non valida o accesso al modello negato."
                                402 -> "Credito del provider insufficiente."
                                429 -> "Limite del provider raggiunto. Attendi e riprova."
                                404 -> "URL o modello non trovato. Controlla le impostazioni."
                                in 300..399 -> "Il provider richiede un reindirizzamento. Inserisci direttamente l’URL HTTPS finale."
                                else -> "Il provider ha restituito errore ${it.code}. Verifica modello e supporto degli allegati, poi riprova."
                            }
                            // For transcription, 404, 408, 429 and every 5xx become
                            // AudioUnavailable. Other codes, such as 401, stay as plain
                            // IOException.
                            if (transcription && (it.code in setOf(404, 408, 429) || it.code in 500..599)) {
                                throw AudioUnavailable(message)
                            }
                            throw IOException(message)
                        }
                        val source = it.body?.source() ?: throw IOException("Risposta vuota dal provider.")
                        // A streaming request whose reply is still labelled application/json is
                        // parsed as a single body. In that case onText receives the full text
                        // once, at the text-return step below.
                        if (!streaming || it.header("Content-Type")?.contains("application/json", ignoreCase = true) == true) {
                            // Buffers one byte past the limit so oversized responses can be detected.
                            try {
                                source.request(2 * 1024 * 1024 + 1)
                            } catch (e: IOException) {
                                if (transcription) throw AudioUnavailable("Connessione interrotta durante la trascrizione audio.")
                                throw e
                            }
                            // A 3 MiB body buffers 2 MiB + 1 bytes and fails here. A 1 MiB body is
                            // buffered completely, because request stops at the end of the stream
                            // and does not throw.
                            if (source.buffer.size > 2 * 1024 * 1024) throw IOException("Risposta del provider troppo grande.")
                            val json = try {
                                JSONObject(source.readUtf8())
                            } catch (e: JSONException) {
                                throw IOException("Il provider ha restituito una risposta JSON non valida.")
                            }
                            // Any top-level error key fails the call, even if the HTTP status was
                            // a success.
                            if (json.has("error")) throw IOException("Il provider non ha completato la richiesta. Riprova.")
                            // Metadata is reported before the reply-shape checks, so web-search
                            // annotations are collected even when a later check throws.
                            onMetadata(json)
                            if (decisions) return@use json.toString()
                            if (!transcription) {
                                val choice = json.optJSONArray("choices")?.optJSONObject(0)
                                    ?: throw IOException("Risposta del provider non compatibile con Chat Completions.")
                                // A reply cut off by max_tokens is rejected rather than returned
                                // as partial text.
                                if (choice.optString("finish_reason") == "length") {
                                    throw IOException("Risposta interrotta dal limite di token. Prova una richiesta più breve o un altro modello.")
                                }
                                if (choice.optString("finish_reason") in setOf("tool_calls", "error", "content_filter")) {
                                    throw IOException(
                                        "Il provider non ha completato la risposta. Riprova; puoi disattivare la ricerca web " +
                                            "nelle impostazioni.",
                                    )
                                }
                                val text = choice.optJSONObject("message")?.optString("content")
                                // Blank content and the literal string null are both treated as no
                                // text.
                                if (text != null && text.isNotBlank() && text != "null") {
                                    if (streaming) onText(text)
                                    return@use text
                                }
                                throw IOException("Il modello non ha restituito testo. Prova un altro modello.")
                            }
                            // Transcription replies must have a string text field. A number or a
                            // null there counts as an incompatible reply.
                            val text = json.opt("text") as? String
                                ?: throw IOException("Risposta del provider non compatibile con la trascrizione audio.")
                            if (text.isBlank()) throw IOException("Non riesco a capire l’audio. Prova a registrare di nuovo.")
                            return@use text.trim()
                        }
                        // The streamed body is read until it ends. SseReader's return value
                        // becomes the call's result and goes through the same onSuccess and
                        // onFailure handlers.
                        SseReader.read(source, onMetadata, onText)
                    }
                }.onSuccess { if (continuation.isActive) continuation.resume(it) }
                    .onFailure { if (continuation.isActive) continuation.resumeWithException(it) }
            }
        })
    }
}

@Throws(JSONException::class)
fun applyProviderOptions(body: JSONObject, config: ProviderConfig, model: String) {
    // Changes the body only when fast mode is on and the provider is OpenRouter. Otherwise the
    // body is left as it was.
    if (!config.fastMode || !config.isOpenRouter) return
    body.put(
        "provider",
        JSONObject().put("sort", "latency"),
    )
    // The model id is trimmed before matching, so spaces around the configured name still hit the
    // list. Only the three ids listed here get reasoning turned off.
    if (model.trim() in setOf(
            "deepseek/deepseek-v4.1-flash",
            "google/gemini-2.5-flash",
            "google/gemini-2.5-flash-lite",
        )
    ) {
        body.put(
            "reasoning",
            JSONObject().put("enabled", false),
        )
    }
}

/** Asks OpenRouter for its web search server tool; its url_citation annotations carry the sources. */
fun applyWebSearch(body: JSONObject) {
    // Put replaces any tools array already in the body with this single entry.
    body.put("tools", JSONArray().put(JSONObject().put("type", "openrouter:web_search")))
}
