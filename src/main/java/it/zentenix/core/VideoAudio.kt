/*
 * Checks a recorded WAV attachment and resizes it to exactly the requested seconds, rewriting its
 * size fields. AudioGate checks both the original and the resized bytes.
 */
package it.zentenix.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

object VideoAudio {
    fun prepare(audio: Attachment?, seconds: Int): ByteArray {
        require(seconds in 4..30) { "Durata audio non valida." }
        require(audio != null && audio.kind == Attachment.Kind.AUDIO) { "Registra l’audio per animare il ritratto con HeyGen." }
        val source = audio.bytes
        require(source.size in 44..3_840_044) { "Registrazione non valida." }
        val header = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN)
        // Requires the 44-byte layout: a 16-byte fmt chunk followed directly by a data chunk that
        // spans all remaining bytes.
        require(String(source, 12, 4, Charsets.US_ASCII) == "fmt " && header.getInt(16) == 16 &&
            String(source, 36, 4, Charsets.US_ASCII) == "data" && header.getInt(40) == source.size - 44
        ) { "Registra l’audio direttamente nell’editor." }
        AudioGate.requireAudibleWav(source)
        // Truncate or zero-pad the PCM data to the requested duration and fix the WAV sizes.
        val bytes = source.copyOf(seconds * 16_000 * 2 + 44)
        // For 4 seconds this gives 128,044 bytes, so the RIFF size is 128,036 and the data size is
        // 128,000.
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(4, bytes.size - 8).putInt(40, bytes.size - 44)
        AudioGate.requireAudibleWav(bytes)
        return bytes
    }
}
