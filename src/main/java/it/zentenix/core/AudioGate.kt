/*
 * Checks a WAV recording in one pass, throwing IllegalArgumentException on any failure. The RIFF
 * chunk walk checks that the single fmt chunk describes 16 kHz mono 16-bit PCM and collects the
 * byte range of each data chunk. Those ranges then bound the sample count and are scanned in fixed
 * windows for enough loud audio.
 */
package it.zentenix.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.sqrt

object AudioGate {
    /** Accepts only 16 kHz mono 16-bit PCM WAV recordings that are long enough and not silent. */
    fun requireAudibleWav(bytes: ByteArray) {
        // 44 bytes is the smallest header accepted, and 8_388_609 is exclusive, so at most 8 MiB
        // passes.
        if (bytes.size !in 44..<8_388_609 || bytes.id(0) != "RIFF" || bytes.id(8) != "WAVE") invalid()
        val riffEnd = bytes.u32(4) + 8
        // The RIFF size counts bytes after its first 8, so trailing or missing bytes fail here.
        if (riffEnd != bytes.size.toLong()) invalid()
        var offset = 12
        var audioFormat = false
        val pcmRanges = mutableListOf<IntRange>()
        while (offset + 8 <= riffEnd) {
            val size = bytes.u32(offset + 4)
            val data = offset + 8
            // Chunks are padded to an even length
            val next = data + size + size % 2
            // Size is read as a Long, so an oversized chunk length fails this check instead of
            // wrapping.
            if (next > riffEnd) invalid()
            when (bytes.id(offset)) {
                "fmt " -> {
                    // Format 1 is PCM. A byte rate of 32_000 and a block align of 2 follow from 16
                    // kHz × 1 channel × 2 bytes. A second fmt chunk fails.
                    if (audioFormat || size < 16 || bytes.u16(data) != 1 || bytes.u16(data + 2) != 1 ||
                        bytes.u32(data + 4) != 16_000L || bytes.u32(data + 8) != 32_000L ||
                        bytes.u16(data + 12) != 2 || bytes.u16(data + 14) != 16
                    ) invalid()
                    audioFormat = true
                }
                "data" -> {
                    if (size % 2 != 0L) invalid()
                    if (size > 0) pcmRanges += data until data + size.toInt()
                }
            }
            offset = next.toInt()
        }
        // The walk must land exactly on the RIFF end, and a fmt chunk must have appeared.
        if (offset.toLong() != riffEnd || !audioFormat) invalid()
        val frames = pcmRanges.sumOf { (it.last - it.first + 1) / 2 }
        // At 16 kHz, 1_600 samples is 0.1 s and 1_920_000 is 120 s.
        require(frames >= 1_600) { "Registrazione troppo breve. Registra almeno un decimo di secondo." }
        require(frames <= 1_920_000) { "Registrazione troppo lunga: massimo 2 minuti." }
        var active = 0
        var consecutive = 0
        var maxConsecutive = 0
        // Windows of 320 samples (20 ms); a window is active when its RMS deviation reaches 24
        pcmRanges.forEach { range ->
            var position = range.first
            // Only whole 640-byte windows count, so a partial tail in each range is ignored.
            while (position + 640 - 1 <= range.last) {
                var sum = 0.0
                var squares = 0.0
                repeat(320) {
                    val value = bytes.u16(position).toShort().toDouble()
                    sum += value
                    squares += value * value
                    position += 2
                }
                val mean = sum / 320
                // Deviation around the mean means a constant DC offset never counts as sound;
                // coercing avoids a negative value from rounding.
                val rms = sqrt((squares / 320 - mean * mean).coerceAtLeast(0.0))
                if (rms >= 24) {
                    active++
                    consecutive++
                    maxConsecutive = max(maxConsecutive, consecutive)
                } else consecutive = 0
            }
            // Runs never carry across separate data chunks.
            consecutive = 0
        }
        // Requires 5 active windows (100 ms), 4 of them consecutive (80 ms).
        require(active >= 5 && maxConsecutive >= 4) {
            "Registrazione silenziosa o volume troppo basso. Avvicina il microfono e riprova."
        }
    }

    private fun invalid(): Nothing =
        throw IllegalArgumentException("Registrazione WAV non valida. Registra di nuovo l’audio.")
    private fun ByteArray.id(offset: Int) = String(this, offset, 4, Charsets.US_ASCII)
    /**
     * Unsigned little-endian reads; u32 widens to Long so large sizes stay positive.
     */
    private fun ByteArray.u16(offset: Int) = ByteBuffer.wrap(this, offset, 2).order(ByteOrder.LITTLE_ENDIAN)
        .short.toInt() and 0xffff
    private fun ByteArray.u32(offset: Int) = ByteBuffer.wrap(this, offset, 4).order(ByteOrder.LITTLE_ENDIAN)
        .int.toLong() and 0xffff_ffff
}
