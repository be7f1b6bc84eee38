/*
 * Checks AudioGate.requireAudibleWav with WAVs built in memory. One well-formed, loud, long-enough
 * recording passes. Any other rate, a second channel or extra trailing bytes earns the same
 * invalid-recording message, while recordings that are too short or too quiet get their own
 * messages.
 */
package it.zentenix.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AudioGateTest {
    /** A PCM WAV of [frames] 16-bit samples: a square wave of [amplitude] around zero. */
    private fun wav(frames: Int, amplitude: Int = 1_000, rate: Int = 16_000, channels: Int = 1): ByteArray {
        val buffer = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(frames * 2)
        // The sign flips every 20 samples, which gives a square wave with a 40-sample period.
        repeat(frames) { buffer.putShort((if (it / 20 % 2 == 0) amplitude else -amplitude).toShort()) }
        return buffer.array()
    }

    private fun refusal(bytes: ByteArray) =
        assertThrows(IllegalArgumentException::class.java) { AudioGate.requireAudibleWav(bytes) }.message!!

    /**
     * 3,200 frames at 16 kHz is 0.2 seconds.
     */
    @Test fun acceptsAudible16kHzMono16BitWav() = AudioGate.requireAudibleWav(wav(3_200))

    @Test fun refusesOtherRecordings() {
        val invalid = "Registrazione WAV non valida. Registra di nuovo l’audio."
        assertEquals(invalid, refusal(wav(3_200, rate = 44_100)))
        assertEquals(invalid, refusal(wav(3_200, channels = 2)))
        // Two bytes appended after the declared data break the header's sizes.
        assertEquals(invalid, refusal(wav(3_200) + ByteArray(2)))
        // 1,000 frames is 0.0625 seconds, under the tenth of a second required.
        assertEquals("Registrazione troppo breve. Registra almeno un decimo di secondo.", refusal(wav(1_000)))
        // Amplitude 10 is loud enough nowhere in the clip, so the silence check refuses it.
        assertEquals("Registrazione silenziosa o volume troppo basso. Avvicina il microfono e riprova.", refusal(wav(3_200, amplitude = 10)))
    }
}
