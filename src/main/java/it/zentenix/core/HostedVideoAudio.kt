package it.zentenix.core

import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Time-limited HTTPS audio link; the URL is redacted from [toString]. */
class HostedVideoAudio(val url: String, val expiresAtMillis: Long) {
    fun validate(now: Long = System.currentTimeMillis()) {
        val parsed = url.toHttpUrlOrNull()
        require(parsed != null && parsed.isHttps && parsed.username.isEmpty() && parsed.password.isEmpty() && parsed.fragment == null && url.length <= 4096) {
            "Il server audio deve restituire un link HTTPS valido."
        }
        // The link must stay valid for at least 30 minutes and at most 24 hours from now.
        val minimumLifetime = TimeUnit.MINUTES.toMillis(30)
        val maximumLifetime = TimeUnit.HOURS.toMillis(24)
        require(expiresAtMillis - now in minimumLifetime..maximumLifetime) { "Il link audio è scaduto o ha una scadenza non valida. Ripeti il caricamento." }
    }

    override fun toString(): String = "HostedVideoAudio(url=[redacted])"
}
