package it.zentenix.core

import java.net.URI

/**
 * ProviderConfig — the OpenAI-compatible backend the app talks to.
 *
 * The base URL is editable; OpenRouter-specific features are only used
 * when it points at one of the OpenRouter endpoints.
 */
data class ProviderConfig(
    val baseUrl: String = "https://eu.openrouter.ai/api/v1",
    val model: String = "deepseek/deepseek-v4.1-flash",
    val apiKey: String = "",
    val visionModel: String = "deepseek/deepseek-v4.1-flash",
    /** Dedicated ASR model, separate from the vision model. */
    val audioModel: String = AudioModels.PRIMARY,
    /** Whether the user allows data to be remembered. */
    val remember: Boolean = true,
    /** Fast mode toggle. */
    val fastMode: Boolean = true,
    /** Stream generated answer text as it arrives. */
    val streamAnswers: Boolean = true,
    /**
     * Which REST API should transcribe audio.
     * AUTOMATIC uses the transcription endpoint for the known Qwen ASR models
     * and chat completions for any other model.
     */
    val audioApi: AudioApi = AudioApi.AUTOMATIC,
    /** Route requests through JEV; only applies on OpenRouter. */
    val jevRouting: Boolean = true,
    /** Enable web search; only applies on the global OpenRouter endpoint. */
    val webSearch: Boolean = true,
    /** Allow retrying transcription with a smaller ASR model. */
    val audioFallback: Boolean = true
) {
    private fun isOpenRouterUrl(value: String): Boolean =
        value.trim() in setOf(
            "https://openrouter.ai/api/v1",
            "https://eu.openrouter.ai/api/v1"
        )

    val isOpenRouter: Boolean
        get() = isOpenRouterUrl(baseUrl)

    fun usesJev(): Boolean = jevRouting && isOpenRouter

    fun usesWebSearch(): Boolean = webSearch &&
        baseUrl.trim() == "https://openrouter.ai/api/v1"

    fun usesTranscription(): Boolean = when (audioApi) {
        AudioApi.AUTOMATIC -> audioModel.trim() in setOf(
            AudioModels.PRIMARY,
            AudioModels.FALLBACK,
            "qwen/qwen3-asr-0.6b",
            "qwen/qwen3-asr-flash"
        )
        AudioApi.TRANSCRIPTION -> true
        AudioApi.CHAT_COMPLETIONS -> false
    }

    /** Smaller ASR model to retry with, or null when no fallback applies. */
    fun fallbackAudioModel(): String? =
        if (audioFallback && usesTranscription() &&
            audioModel.trim() == AudioModels.PRIMARY
        ) AudioModels.FALLBACK else null

    fun validate() {
        val parsed = runCatching { URI(baseUrl.trim()) }.getOrNull()
        require(
            parsed != null &&
                parsed.scheme == "https" &&
                !parsed.host.isNullOrBlank() &&
                parsed.userInfo == null &&
                parsed.query == null &&
                parsed.fragment == null
        ) {
            "Inserisci un URL HTTPS valido, senza credenziali o parametri."
        }
        val normalizedUrl = baseUrl.trim()
        require(
            !normalizedUrl.endsWith(CHAT_PATH) &&
                !normalizedUrl.endsWith(AUDIO_PATH)
        ) {
            "Usa l’URL base del provider, ad esempio https://eu.openrouter.ai/api/v1."
        }
        require(model.isNotBlank()) { "Inserisci il modello principale." }
        require(apiKey.isNotBlank()) { "Inserisci la tua API key nelle impostazioni." }
        require(!apiKey.contains('\n') && !apiKey.contains('\r')) {
            "API key non valida."
        }
    }

    override fun toString(): String =
        "ProviderConfig(baseUrl=${baseUrl}, model=${model}, apiKey=[REDACTED])"

    companion object {
        private const val CHAT_PATH = "/chat/completions"
        private const val AUDIO_PATH = "/audio/transcriptions"
    }
}
