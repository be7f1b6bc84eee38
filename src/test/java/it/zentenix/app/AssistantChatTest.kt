/*
 * Drives the real AssistantViewModel under Robolectric against a local HTTPS server. The
 * dispatcher routes each request by path and body: transcriptions, classification requests that
 * get the analysis JSON, and everything else as a two-chunk streamed answer. start() points the
 * saved settings at the server before each test opens the view model. settle() pumps the main
 * looper until the awaited state appears. The mutable analysis and answerGate fields let a single
 * test change the classifier's verdict or hold the answer back.
 */
package it.zentenix.app

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import it.zentenix.core.Attachment
import it.zentenix.core.AudioApi
import it.zentenix.core.Drawer
import it.zentenix.core.Memory
import it.zentenix.core.ProviderConfig
import it.zentenix.core.TestServer
import it.zentenix.core.Turn
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The real view model, store and engine, with the provider played by a local HTTPS server. */
@RunWith(RobolectricTestRunner::class)
class AssistantChatTest {
    private val server = TestServer()
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var config: ProviderConfig
    private lateinit var vm: AssistantViewModel
    /**
     * The default verdict has no drawer_id, so a new drawer "Calcio" is created, with confidence
     * 0.9 and one memory. JUnit builds a new instance per test, so one test's change to it does
     * not reach the next.
     */
    private var analysis = JSONObject()
        .put("drawer_id", JSONObject.NULL).put("name", "Calcio").put("description", "Squadre e partite")
        .put("tags", JSONArray(listOf("calcio"))).put("query", "squadra").put("confidence", 0.9).put("clarification", "")
        .put("memories", JSONArray(listOf("Tifa per il Torino")))
    /**
     * Null lets answers go out at once; a latch holds the answer reply until it is counted down,
     * for at most 10 s.
     */
    private var answerGate: CountDownLatch? = null

    @Before fun start() {
        server.trustForDefaultClients()
        server.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body?.utf8().orEmpty()
                return when {
                    // Transcription succeeds only when the body names the model in this check; any
                    // other model gets 503, which pushes the view model to its fallback.
                    request.url.encodedPath.endsWith("/audio/transcriptions") ->
                        if ("qwen3-asr-1.7b" in body) reply("""{"text":"Tifo per il Torino"}""")
                        else reply("{}", code = 503)
                    "classificatore" in body -> reply(
                        JSONObject().put("choices", JSONArray().put(
                            JSONObject().put("finish_reason", "stop").put("message", JSONObject().put("content", analysis.toString())),
                        )).toString(),
                    )
                    else -> {
                        answerGate?.await(10, TimeUnit.SECONDS)
                        // Two SSE deltas that join into the answer the tests expect, then the
                        // [DONE] marker.
                        reply(
                            "data: {\"choices\":[{\"delta\":{\"content\":\"Forza \"}}]}\n\n" +
                                "data: {\"choices\":[{\"delta\":{\"content\":\"Toro!\"},\"finish_reason\":\"stop\"}]}\n\ndata: [DONE]\n\n",
                            type = "text/event-stream",
                        )
                    }
                }
            }
        }
        config = ProviderConfig(baseUrl = server.baseUrl, apiKey = "k")
        // Saved before open(), so the view model loads settings that point at this server.
        SettingsStore(context).save(config)
    }

    @After fun stop() {
        // Releases a dispatcher thread still waiting on the gate before the server closes.
        answerGate?.countDown()
        // Removes the fake microphone so it cannot reach the next test.
        ShadowAudioRecord.clearSource()
        server.close()
    }

    private fun reply(body: String, code: Int = 200, type: String = "application/json") =
        MockResponse.Builder().code(code).setHeader("Content-Type", type).body(body).build()

    private fun open() {
        vm = AssistantViewModel(context)
        settle { !vm.state.value.loading }
    }

    /** Runs the main looper until [done] holds; the view model's work runs on IO and Main. */
    private fun settle(done: () -> Boolean = { !vm.state.value.busy }) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // idle() runs what is queued on the main looper. The short sleep gives IO work time to
            // post back before the next pass, up to the 15 s deadline.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Stato non stabile: ${vm.state.value.status} ${vm.state.value.notice}" }
            Thread.sleep(10)
        }
    }

    private fun ask(text: String) {
        vm.draft(text)
        vm.send()
        settle()
    }

    @Test fun textRequestGoesToANewDrawerWithItsMemories() {
        open()
        ask("Che partita c'è domenica? Tifo per il Torino.")

        val state = vm.state.value
        val turn = state.turns.single()
        assertEquals(listOf("Calcio"), state.drawers.map { it.name })
        assertEquals("Forza Toro!", turn.answer)
        assertEquals("Che partita c'è domenica? Tifo per il Torino.", turn.user)
        assertEquals(state.drawers[0].id, turn.drawerId)
        // The memory is tied to the id of the turn it came from.
        assertEquals(listOf("Tifa per il Torino" to turn.id), state.memories.map { it.text to it.sourceTurnId })
        assertEquals(null, state.notice)
        assertEquals("", state.draft)
        assertFalse(state.hasPartial)
        // The timing comes back from the store: one analysis call and one answer call.
        assertEquals(2, turn.timing!!.calls)
    }

    @Test fun drawersMemoriesAndTurnsAreEdited() {
        val calcio = Drawer(name = "Calcio", tags = listOf("calcio"))
        val turn = Turn(drawerId = calcio.id, user = "Tifo per il Torino", answer = "Bene!")
        LocalStore(context).apply {
            saveResult(calcio, turn, listOf("Tifa per il Torino"))
            addMemory(Memory(drawerId = calcio.id, text = "Gioca a calcetto"))
            close()
        }
        open()
        vm.saveDrawer(null, "Scuola", "Compiti e voti", "Voti, compiti, voti")
        settle()
        val scuola = vm.state.value.drawers.single { it.name == "Scuola" }
        // Tags come back lower-cased, trimmed and without the repeat, in first-seen order.
        assertEquals(listOf("voti", "compiti"), scuola.tags)
        val calcetto = vm.state.value.memories.single { it.text == "Gioca a calcetto" }
        vm.saveMemory(calcio.id, calcetto.id, " Gioca a calcetto il martedì ")
        settle()
        vm.saveMemory(scuola.id, null, "Ripassa il lunedì")
        settle()

        // Moving the turn carries the memory sourced from it to Scuola; the memory added without a
        // source turn stays in Calcio.
        vm.moveTurn(turn.id, scuola.id)
        settle()
        val moved = vm.state.value
        assertEquals(scuola.id, moved.turns.single().drawerId)
        assertEquals(
            setOf("Tifa per il Torino" to scuola.id, "Ripassa il lunedì" to scuola.id, "Gioca a calcetto il martedì" to calcio.id),
            moved.memories.map { it.text to it.drawerId }.toSet(),
        )
        assertEquals("Conversazione e relativi ricordi spostati.", moved.notice)

        // Deleting Scuola removes its turn and memories, both in state and in a freshly opened
        // store.
        vm.deleteDrawer(scuola.id)
        settle()
        val left = vm.state.value
        assertEquals(listOf(calcio.id), left.drawers.map { it.id })
        assertEquals(listOf("Gioca a calcetto il martedì"), left.memories.map { it.text })
        assertTrue(left.turns.isEmpty())
        assertTrue(LocalStore(context).turns().isEmpty())
    }

    @Test fun settingsAreSavedAndTheExportLeavesTheKeyOut() {
        val drawer = Drawer(name = "Calcio")
        LocalStore(context).apply { saveResult(drawer, Turn(drawerId = drawer.id, user = "Ciao", answer = "Ciao!"), listOf("Tifa per il Torino")); close() }
        open()
        val saved = config.copy(apiKey = "sk-segreta-1234567890", model = "altro/modello", audioApi = AudioApi.CHAT_COMPLETIONS, webSearch = false, remember = false)
        vm.saveConfig(saved)
        settle()
        assertEquals(saved, vm.state.value.config)
        assertEquals(saved, SettingsStore(context).load())

        val file = ByteArrayOutputStream()
        val uri = Uri.parse("content://test/export.json")
        shadowOf(context.contentResolver).registerOutputStream(uri, file)
        vm.export(uri)
        settle()
        val text = file.toString(Charsets.UTF_8)
        val json = JSONObject(text)
        assertEquals(listOf(1, 1, 1), listOf("drawers", "memories", "turns").map { json.getJSONArray(it).length() })
        // The key's leading text must not appear anywhere in the exported JSON.
        assertFalse(text.contains("sk-segreta"))

        vm.erase()
        settle()
        // erase resets settings to ProviderConfig() and empties both the store and the visible
        // turns.
        assertEquals(ProviderConfig(), SettingsStore(context).load())
        assertTrue(LocalStore(context).drawers().isEmpty() && vm.state.value.turns.isEmpty())
    }

    // The rules the chat rests on.

    @Test fun lowConfidenceAsksInsteadOfAnswering() {
        // Below the confidence the view model accepts, so it asks for clarification, keeps the
        // draft and saves no drawer.
        analysis.put("confidence", 0.5)
        open()
        ask("E domani?")
        assertEquals("A quale argomento ti riferisci? Puoi anche scegliere un cassetto prima di inviare.", vm.state.value.notice)
        assertEquals("E domani?", vm.state.value.draft)
        assertTrue(LocalStore(context).drawers().isEmpty())
    }

    @Test fun cancelledRequestSavesNothing() {
        answerGate = CountDownLatch(1)
        open()
        vm.draft("Che partita c'è domenica?")
        vm.send()
        // Waits for the answer phase, where the dispatcher is blocked on the gate, before
        // cancelling.
        settle { vm.state.value.status.startsWith("Rispondo") }
        vm.cancel()
        settle()
        answerGate!!.countDown()
        // Gives a late answer time to arrive after the gate opens; the checks below show nothing
        // from it is saved.
        Thread.sleep(200)
        assertEquals("Richiesta annullata. Il messaggio resta pronto per riprovare.", vm.state.value.notice)
        assertEquals("Che partita c'è domenica?", vm.state.value.draft)
        val store = LocalStore(context)
        assertTrue(store.drawers().isEmpty() && store.turns().isEmpty())
    }

    @Test fun recordedAudioFallsBackToTheSmallerModelWithAWarning() {
        // A loud square wave, delivered at about real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInBytes / 2) {
                    // Signs switch every 16 samples, a 32-sample period, which is 500 Hz at 16
                    // kHz; each sample is written little-endian, low byte first.
                    val sample = if (i / 16 % 2 == 0) 3000 else -3000
                    audioData[offsetInBytes + 2 * i] = sample.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (sample shr 8).toByte()
                }
                // 16,000 samples of 2 bytes are 32 bytes per millisecond, so a 3,200-byte request
                // sleeps 100 ms.
                Thread.sleep(sizeInBytes / 32L)
                // Rounds down to whole 16-bit samples.
                return sizeInBytes / 2 * 2
            }
        })
        open()
        vm.startRecording()
        assertTrue(vm.state.value.recording)
        // About 400 ms, roughly 12,800 bytes of audio, before stopping.
        Thread.sleep(400)
        vm.stopRecording()
        assertEquals(Attachment.Kind.AUDIO, vm.state.value.attachment?.kind)
        vm.send()
        settle()

        val state = vm.state.value
        assertEquals("Audio trascritto con qwen/qwen3-asr-1.7b perché Qwen ASR Flash non era disponibile.", state.notice)
        assertEquals("Tifo per il Torino", state.turns.single().user)
        // Sending consumes the attachment.
        assertEquals(null, state.attachment)
    }
}
