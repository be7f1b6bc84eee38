/*
 * Tests the video side end to end: VideoStore's daily seconds allowance, VideoGenerator's submit,
 * poll and download against TestServer, and VideoAudioHosting's checks on the returned audio link.
 * It also runs one UI pass through MainActivity's Video tab. Store calls follow a fixed order.
 * reserve comes first and takes the seconds, then either rejected hands them back or accepted
 * records the job. A finished job is then downloaded to the file that downloadFile names and
 * handed to save. Robolectric decodes no media, so finishedJob registers the track and metadata
 * that saving reads. The store and server are fields for each test and are closed after it.
 */
package it.zentenix.app

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.zentenix.core.Attachment
import it.zentenix.core.ProviderConfig
import it.zentenix.core.TestServer
import it.zentenix.core.VideoAudioHost
import it.zentenix.core.VideoAudioHosting
import it.zentenix.core.VideoEditor
import it.zentenix.core.VideoGenerator
import it.zentenix.core.VideoJob
import it.zentenix.core.VideoModel
import it.zentenix.core.VideoRequestRejected
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoStudioTest {
    private val server = TestServer()
    /**
     * Backed by the application context, so the UI test's MainActivity sees the same store
     * contents.
     */
    private val store = VideoStore(ApplicationProvider.getApplicationContext())
    /**
     * Uses the server's own client, so these calls reach the mock server without touching the
     * default trust store.
     */
    private val generator = VideoGenerator(server.client())
    private val config = ProviderConfig(baseUrl = server.baseUrl, apiKey = "sk-test")
    /**
     * Empty because MainActivity is launched later by ActivityScenario, and only in the one UI
     * test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Only a few bytes long; the generator receives it as the source image for a submission.
     */
    private val photo = Attachment(Attachment.Kind.IMAGE, byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0), "Foto")

    @After fun stop() {
        // The store is closed before the server shuts down.
        store.close()
        server.close()
    }

    /**
     * The allowance starts at 50 seconds. Reserving a 6-second WAN clip leaves 44,
     * rejected(refused) puts it back to 50, and the later accepted job keeps it at 44.
     */
    @Test fun submissionConsumesTheSecondsAndARejectionRefundsThem() = runBlocking {
        val editor = VideoEditor(maxSeconds = 6)
        server.enqueue("""{"error":{"message":"Insufficient credits"}}""", code = 402)
        val refused = store.reserve(config.baseUrl, VideoModel.WAN, editor)
        assertEquals(44, store.allowance().seconds)
        // A 402 from the provider surfaces as VideoRequestRejected, which is the case that earns a
        // refund.
        val rejection = runCatching { generator.submit(config, photo, VideoModel.WAN, editor) }.exceptionOrNull()
        assertTrue(rejection is VideoRequestRejected)
        store.rejected(refused)
        assertEquals(50, store.allowance().seconds)
        assertTrue(store.videos().isEmpty())

        server.enqueue("""{"id":"job-1","status":"pending"}""")
        val id = store.reserve(config.baseUrl, VideoModel.WAN, editor)
        // accepted records the provider's job id and marks the video recoverable, so a pending job
        // can be picked up again.
        store.accepted(id, generator.submit(config, photo, VideoModel.WAN, editor))
        assertEquals(44, store.allowance().seconds)
        val video = store.videos().single()
        assertEquals("job-1", video.jobId)
        assertTrue(video.recoverable)
        // The first recorded request is the refused one and is discarded. The second, accepted
        // submission must carry the editor's 6 seconds as duration.
        server.server.takeRequest()
        assertEquals(6, JSONObject(server.server.takeRequest().body!!.utf8()).getInt("duration"))
    }

    /**
     * After save, the video is stored with the downloaded bytes, the temporary download is gone,
     * and the job is no longer recoverable.
     */
    @Test fun aFinishedJobIsDownloadedAndKept() = runBlocking {
        val downloaded = finishedJob()

        val video = store.videos().single()
        assertEquals("saved", video.status)
        assertEquals(mp4.size.toLong(), video.file!!.length())
        assertFalse(downloaded.exists())
        assertFalse(video.recoverable)
    }

    @Test fun theStudioOpensThePromptAbandonsAPendingRequestAndPlaysSavesAndDeletesAVideo() = runBlocking {
        finishedJob()
        // Adds a second, still-pending job next to the saved one, so the UI has a request to
        // abandon.
        store.accepted(store.reserve(config.baseUrl), VideoJob("job-3", "pending"))
        val activity = ActivityScenario.launch(MainActivity::class.java)
        // Opens the Video tab before the helpers below look for its buttons.
        compose.onNodeWithText("Video").performClick()
        // A button waits while the view model is busy with the step before.
        fun tap(text: String) {
            // The tab is a lazy list, so the target is scrolled into composition before the wait
            // looks for an enabled node.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(text).performClick()
        }
        // Matches only inside a dialog, because a label such as Elimina also appears on the list's
        // own button.
        fun confirm(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

        // Opens the prompt dialog and closes it, then abandons the pending job through its
        // confirmation.
        tap("Indicazioni creative opzionali")
        confirm("Chiudi")
        tap("Annulla e cancella")
        confirm("Abbandona")
        // Abandoning the pending job leaves only the saved video in the store.
        compose.waitUntil(10_000) { store.videos().size == 1 }
        tap("Guarda")
        compose.onNodeWithContentDescription("Chiudi il video.").performClick()

        // Stands in as the document the user would pick, and is deleted when the JVM exits.
        val exported = File.createTempFile("export", ".mp4").apply { deleteOnExit() }
        tap("Salva")
        activity.onActivity {
            // Saving must ask the system to create a document; the test then returns that file's
            // URI as the picker's result.
            val request = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(exported)))
        }
        // Waits until the app has copied the stored clip byte for byte into the chosen file.
        compose.waitUntil(10_000) { exported.readBytes().contentEquals(mp4) }
        tap("Elimina")
        confirm("Elimina")
        // Deleting the only video brings back the empty placeholder, and the store is empty too.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Nessun mini video per ora"))
        assertTrue(store.videos().isEmpty())
    }

    /**
     * 64 bytes in all: a short header followed by zeros, used as the downloaded clip's content.
     */
    private val mp4 = byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray() + ByteArray(52)

    /** A job that the provider finished, downloaded and saved as the gallery's one video. */
    private suspend fun finishedJob(): File {
        // Reserved with only the base URL, relying on the method's default model and editor.
        val id = store.reserve(config.baseUrl)
        store.accepted(id, VideoJob("job-2", "pending"))
        server.enqueue("""{"id":"job-2","status":"completed"}""")
        // The poll reply is fed back through accepted, which records the completed status for the
        // same id.
        store.accepted(id, generator.poll(config, "job-2"))
        // Queued on the raw server because the body is binary and carries a video content type.
        server.server.enqueue(MockResponse.Builder().setHeader("Content-Type", "video/mp4").body(Buffer().write(mp4)).build())
        // Asks the store where the download for this id belongs, then has the generator write into
        // that file.
        val downloaded = store.downloadFile(id)
        generator.download(config, "job-2", downloaded)

        // Robolectric decodes no media: the track VideoClip reads and the metadata it checks on the
        // written clip are registered for their paths.
        val format = MediaFormat.createVideoFormat("video/avc", 720, 1280).apply { setLong(MediaFormat.KEY_DURATION, 5_000_000) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(downloaded.absolutePath), format, downloaded.readBytes())
        // Must match the temporary name that saving writes beside the download, or the metadata
        // would not be found.
        val written = File(downloaded.parentFile, "$id.tmp.mp4").absolutePath
        // A 4000 ms duration and a video track make the written clip pass the checks done when
        // saving.
        ShadowMediaMetadataRetriever.addMetadata(written, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addMetadata(written, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes")
        store.save(id, downloaded)
        return downloaded
    }

    /**
     * The voice is 32,000 samples at 16 kHz, which is two seconds. Three replies are queued and
     * consumed in order: an accepted link, a link on a different host, and a link that expires
     * about 200 seconds from now.
     */
    @Test fun theVoiceLinkMustComeFromTheAudioServerAndLastLongEnough() = runBlocking {
        val hosting = VideoAudioHosting(server.client())
        val voice = Attachment(Attachment.Kind.AUDIO, wav(samples = 32_000), "Voce")
        val inTwoHours = System.currentTimeMillis() / 1000 + 7_200
        server.enqueue("""{"url":"https://media.example/a/voce.wav","expires_at":$inTwoHours}""")
        server.enqueue("""{"url":"https://elsewhere.example/voce.wav","expires_at":$inTwoHours}""")
        server.enqueue("""{"url":"https://media.example/a/voce.wav","expires_at":${inTwoHours - 7_000}}""")

        // The first upload succeeds and returns the host's URL unchanged.
        assertEquals("https://media.example/a/voce.wav", hosting.upload(VideoAudioHost(), voice, 6).url)
        // The voice is sent padded to the video's length.
        assertEquals(6 * 32_000 + 44L, server.server.takeRequest().bodySize)
        // The second reply points away from media.example and is refused with the message shown.
        assertEquals(
            "Il link audio deve appartenere al server configurato.",
            runCatching { hosting.upload(VideoAudioHost(), voice, 6) }.exceptionOrNull()?.message,
        )
        // The third link expires 7,200 − 7,000 = 200 seconds from now, and it is refused with an
        // expiry message.
        assertTrue(runCatching { hosting.upload(VideoAudioHost(), voice, 6) }.exceptionOrNull()?.message!!.startsWith("Il link audio è scaduto"))
    }

    /** A 16 kHz mono 16-bit PCM WAV of a 440 Hz tone. */
    private fun wav(samples: Int): ByteArray = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        // The RIFF size is the 36 header bytes that follow it plus the PCM data.
        put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        // The fmt chunk is 16 bytes and describes PCM, one channel, 16,000 Hz, 32,000 bytes per
        // second, 2-byte frames and 16 bits.
        putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(samples * 2)
        // Each sample is a 440 Hz sine at amplitude 3,000, well within the 16-bit range.
        repeat(samples) { putShort((3_000 * sin(it * 2 * PI * 440 / 16_000)).toInt().toShort()) }
    }.array()
}
