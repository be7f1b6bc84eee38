/*
 * Copies the start of a video file into a new MP4 without re-encoding, then re-reads the result to
 * check its length and that it has video. One extractor feeds samples to a muxer. The video track
 * is written first; in avatar mode the extractor is then switched to the first audio track and
 * rewound to copy audio up to the same length. If anything fails, both native objects are released
 * and the error is rethrown. For ordinary exceptions, in either the copy or the check, the partial
 * target file is also deleted.
 */
package it.zentenix.app

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Build
import java.io.File
import java.nio.ByteBuffer

object VideoClip {
    /**
     * Shorthand for a four-second clip with video only.
     */
    fun saveFourSeconds(source: File, target: File): Int = save(source, target, 4)

    /**
     * Seconds must be 4 to 30. In avatar mode the clip may be shorter than requested if the source
     * is shorter, and audio is also copied. Returns the clip length in whole seconds, rounded up.
     */
    fun save(source: File, target: File, seconds: Int, avatar: Boolean = false): Int {
        require(seconds in 4..30) { "Durata di salvataggio non valida." }
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var started = false
        val desiredDurationUs = seconds * 1_000_000L
        var durationUs = 0L
        try {
            extractor.setDataSource(source.absolutePath)
            val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: error("Il file non contiene una traccia video.")

            val inputFormat = extractor.getTrackFormat(trackIndex)
            require(inputFormat.containsKey(MediaFormat.KEY_DURATION)) { "Durata video non disponibile." }
            durationUs = desiredDurationUs
            val sourceDuration = inputFormat.getLong(MediaFormat.KEY_DURATION)
            // Example: avatar with seconds 10 and a 6.5 s source gives durationUs 6_500_000.
            // Without avatar the length stays 10 s and the check below rejects that source.
            if (avatar) {
                durationUs = minOf(durationUs, sourceDuration)
            }
            // Allow the source to fall short of the requested length by up to 50 ms.
            require(durationUs >= 1_000_000L && sourceDuration >= durationUs - 50_000) {
                "Il video generato è più corto dei $seconds secondi richiesti."
            }
            // The buffer holds one sample. It is at least 2 MiB, larger if the format declares a
            // bigger maximum input size, and formats declaring more than 16 MiB are rejected.
            val maxInput = if (inputFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else {
                0
            }
            require(maxInput <= MAX_SAMPLE_BYTES) { "Fotogrammi troppo grandi." }
            val buffer = ByteBuffer.allocate(maxOf(maxInput, INITIAL_SAMPLE_BUFFER_BYTES))

            extractor.selectTrack(trackIndex)
            // Seeking to the previous sync sample makes the first written sample a key frame. Its
            // time becomes startUs, so written timestamps begin at zero.
            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val mux = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mux
            // The orientation hint and every track must be set on the muxer before start().
            if (inputFormat.containsKey("rotation-degrees")) {
                mux.setOrientationHint(inputFormat.getInteger("rotation-degrees"))
            }
            val output = mux.addTrack(inputFormat)
            val audioTrackIndex = if (avatar) {
                (0 until extractor.trackCount).firstOrNull { index ->
                    extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                }
            } else {
                null
            }
            val audioOutput = audioTrackIndex?.let { mux.addTrack(extractor.getTrackFormat(it)) }
            mux.start()
            started = true
            val info = MediaCodec.BufferInfo()
            val startUs = maxOf(extractor.sampleTime, 0L)
            var samples = 0
            // Copy video samples, shifted so the clip starts at zero, until the requested length.
            while (true) {
                if (extractor.sampleTime < 0) break
                val time = extractor.sampleTime - startUs
                if (time >= durationUs) break
                // getSampleSize is only available from API 28, so on older devices this pre-check
                // is skipped and only readSampleData's result is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && extractor.sampleSize > buffer.capacity()) {
                    throw IllegalArgumentException("Fotogramma troppo grande.")
                }
                buffer.clear()
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                // The extractor's sync flag is translated to the muxer's key-frame flag so seeking
                // in the output still works.
                val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                    MediaCodec.BUFFER_FLAG_KEY_FRAME
                } else {
                    0
                }
                info.set(0, size, time, flags)
                mux.writeSampleData(output, buffer, info)
                samples++
                extractor.advance()
            }
            require(samples > 0) { "Il video non contiene fotogrammi leggibili." }
            // A zero-length end-of-stream sample stamped at durationUs closes the video track.
            info.set(0, 0, durationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            mux.writeSampleData(output, buffer, info)

            if (audioTrackIndex != null && audioOutput != null) {
                extractor.unselectTrack(trackIndex)
                extractor.selectTrack(audioTrackIndex)
                extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                var audioSamples = 0
                // Audio timestamps are kept as read from the source, not shifted by startUs. The
                // loop ends at the first sample at or after durationUs, or at the end of the
                // track.
                while (extractor.sampleTime in 0 until durationUs) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && extractor.sampleSize > buffer.capacity()) {
                        throw IllegalArgumentException("Campione audio troppo grande.")
                    }
                    buffer.clear()
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    info.set(0, size, extractor.sampleTime, 0)
                    mux.writeSampleData(audioOutput, buffer, info)
                    audioSamples++
                    extractor.advance()
                }
                // The end-of-stream marker is written only if at least one audio sample was
                // copied.
                if (audioSamples > 0) {
                    info.set(0, 0, durationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    mux.writeSampleData(audioOutput, buffer, info)
                }
            }
            mux.stop()
        } catch (error: Exception) {
            target.delete()
            // stop() is only called if start() succeeded. It is wrapped in runCatching so a
            // failure while stopping does not replace the original error.
            if (started) runCatching { muxer?.stop() }
            muxer?.release()
            extractor.release()
            throw error
        } catch (error: Throwable) {
            if (started) runCatching { muxer?.stop() }
            muxer?.release()
            extractor.release()
            throw error
        }
        // Reached only after mux.stop() succeeded. The muxer is non-null here because the try
        // block assigned it.
        muxer?.release()
        extractor.release()

        // Re-read the written file to confirm its length (within 100 ms) and that it has video.
        val verifier = MediaMetadataRetriever()
        try {
            verifier.setDataSource(target.absolutePath)
            val verifiedDurationMs = verifier.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Example: durationUs 4_000_000 gives 4000 ms, so a reported duration of 3900 to 4100
            // ms is accepted. A missing or unparsable duration counts as 0 and fails.
            val requestedDurationMs = durationUs / 1_000
            require(verifiedDurationMs <= requestedDurationMs + 100 &&
                verifiedDurationMs >= requestedDurationMs - 100) {
                "Impossibile preparare il mini video di $seconds secondi."
            }
            require(verifier.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == "yes") {
                "Video non leggibile."
            }
        } catch (error: Exception) {
            target.delete()
            throw error
        } finally {
            verifier.release()
        }
        // Example: durationUs 4_200_000 gives (4_200_000 + 999_999) / 1_000_000 = 5.
        return ((durationUs + 999_999) / 1_000_000).toInt()
    }

    /**
     * Upper limit on the declared sample size. The next constant is the minimum size of the sample
     * buffer.
     */
    private const val MAX_SAMPLE_BYTES = 16 * 1024 * 1024
    private const val INITIAL_SAMPLE_BUFFER_BYTES = 2 * 1024 * 1024
}
