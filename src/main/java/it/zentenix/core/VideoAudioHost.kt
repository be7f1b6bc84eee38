/*
 * Parses the audio upload URL, accepting only HTTPS with no credentials, query or fragment;
 * otherwise it throws with a message.
 */
package it.zentenix.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class VideoAudioHost(val uploadUrl: String = "https://media.example/api/audio") {
    fun validate(): HttpUrl = requireNotNull(uploadUrl.toHttpUrlOrNull()?.takeIf {
        it.isHttps && it.username.isEmpty() && it.password.isEmpty() && it.query == null && it.fragment == null
    }) { "Configura l’indirizzo HTTPS del server audio." }
}
