/*
 * Captures microphone audio on a background thread into an in-memory buffer and hands it back as a
 * WAV attachment. start opens the AudioRecord and spawns the reader, and stop or discard must
 * follow. Both go through release, which ends the reader before freeing the device. The three
 * public calls are synchronized on the recorder, while the buffer shared with the reader thread is
 * locked on itself.
 */
package it.zentenix.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import it.zentenix.core.Attachment
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Records the microphone as 16 kHz mono 16-bit PCM, the format AudioGate and VideoAudio accept. */
class VoiceRecorder {
    private var record: AudioRecord? = null
    private var reader: Thread? = null
    private var pcm = ByteArrayOutputStream()
    @Volatile private var running = false

    @Synchronized
    fun start() {
        check(record == null) { "Registrazione già in corso." }
        val minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        require(minimum > 0) { "Microfono non disponibile." }
        // At least RATE bytes, half a second of 16-bit mono, even when the platform minimum is
        // smaller.
        val size = maxOf(minimum, RATE)
        val audio = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        try {
            check(audio.state == AudioRecord.STATE_INITIALIZED) { "Impossibile accedere al microfono." }
            audio.startRecording()
            check(audio.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "Impossibile accedere al microfono." }
        } catch (error: Exception) {
            audio.release()
            throw error
        }
        val buffer = ByteArrayOutputStream()
        running = true
        record = audio
        pcm = buffer
        reader = Thread {
            // 100 ms per read, so stop() never waits long for the last one.
            val chunk = ByteArray(RATE / 5)
            while (running) {
                val read = audio.read(chunk, 0, chunk.size)
                if (read < 0) break
                // Two minutes at most, the longest recording AudioGate accepts.
                synchronized(buffer) { if (buffer.size() + read <= MAX_BYTES) buffer.write(chunk, 0, read) }
            }
        }.apply { start() }
    }

    /** Ends the recording and returns it as a WAV file. */
    @Synchronized
    fun stop(): Attachment {
        check(record != null) { "Nessuna registrazione in corso." }
        // Taken before release, which leaves pcm as it is; the lock below waits if the reader is
        // still inside a write.
        val data = pcm
        release()
        val samples = synchronized(data) { data.toByteArray() }
        // Standard 44-byte PCM WAV header: one channel, byte rate 32,000, block align 2. One
        // second of audio, 32,000 bytes, gives a RIFF size of 32,036.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
            .putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size)
        return Attachment(Attachment.Kind.AUDIO, header.array() + samples, "Messaggio vocale")
    }

    /** Stops without keeping anything; nothing happens when no recording runs. */
    @Synchronized
    fun discard() {
        release()
        pcm = ByteArrayOutputStream()
    }

    private fun release() {
        // Cleared first so the reader loop exits. The join of up to one second runs before
        // audio.release(), so the device is not freed under a running read.
        running = false
        record?.let { audio ->
            runCatching { audio.stop() }
            reader?.join(1_000)
            audio.release()
        }
        record = null
        reader = null
    }

    private companion object {
        const val RATE = 16_000
        /**
         * 120 s × 16,000 samples × 2 bytes = 3,840,000 bytes.
         */
        const val MAX_BYTES = 120 * RATE * 2
    }
}
