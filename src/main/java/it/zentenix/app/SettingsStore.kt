/*
 * Keeps one ProviderConfig in a private preferences file named "settings", one key per field. load
 * rebuilds the config key by key, falling back field by field to a fresh ProviderConfig's
 * defaults. save writes every field in one synchronous commit and throws when the write fails.
 * clear empties the file, so the next load returns ProviderConfig() unchanged.
 */
package it.zentenix.app

import android.content.Context
import it.zentenix.core.AudioApi
import it.zentenix.core.ProviderConfig

/** The provider settings, API key included, in the app's private preferences (never backed up). */
class SettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Missing values fall back to the ProviderConfig defaults. */
    fun load(): ProviderConfig {
        // Built once so that each key missing from the file takes its own default; a file holding
        // only "model" yields defaults for every other field.
        val defaults = ProviderConfig()
        return with(preferences) {
            // audioApi is stored by enum name, so a missing value, or one that matches no AudioApi
            // entry (for instance after a constant is renamed), falls back to the default.
            ProviderConfig(
                baseUrl = getString("baseUrl", null) ?: defaults.baseUrl,
                model = getString("model", null) ?: defaults.model,
                apiKey = getString("apiKey", null) ?: defaults.apiKey,
                visionModel = getString("visionModel", null) ?: defaults.visionModel,
                audioModel = getString("audioModel", null) ?: defaults.audioModel,
                remember = getBoolean("remember", defaults.remember),
                fastMode = getBoolean("fastMode", defaults.fastMode),
                streamAnswers = getBoolean("streamAnswers", defaults.streamAnswers),
                audioApi = AudioApi.entries.find { it.name == getString("audioApi", null) } ?: defaults.audioApi,
                jevRouting = getBoolean("jevRouting", defaults.jevRouting),
                webSearch = getBoolean("webSearch", defaults.webSearch),
                audioFallback = getBoolean("audioFallback", defaults.audioFallback),
            )
        }
    }

    fun save(config: ProviderConfig) {
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException carrying this message.
        check(
            preferences.edit()
                .putString("baseUrl", config.baseUrl)
                .putString("model", config.model)
                .putString("apiKey", config.apiKey)
                .putString("visionModel", config.visionModel)
                .putString("audioModel", config.audioModel)
                .putBoolean("remember", config.remember)
                .putBoolean("fastMode", config.fastMode)
                .putBoolean("streamAnswers", config.streamAnswers)
                .putString("audioApi", config.audioApi.name)
                .putBoolean("jevRouting", config.jevRouting)
                .putBoolean("webSearch", config.webSearch)
                .putBoolean("audioFallback", config.audioFallback)
                .commit(),
        ) { "Impossibile salvare le impostazioni." }
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
