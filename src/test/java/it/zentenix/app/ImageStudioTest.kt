/*
 * Drives image generation through AssistantViewModel against a local TestServer and checks what
 * the view model and ImageStore keep afterwards: the saved gallery entry, the request sent, and
 * the daily try count. Each test first saves a provider config that points at the server. It then
 * sets a prompt, starts generation and polls the state until generation ends. The server must be
 * trusted before any view model exists, because the generator is built the default way inside it.
 * Several assertions open a fresh ImageStore or view model on the same Application, so they read
 * the persisted allowance and gallery, not in-memory copies.
 */
package it.zentenix.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import it.zentenix.core.ProviderConfig
import it.zentenix.core.TestServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// ImageGenerator is built the default way inside the view model: the mock server is trusted
// through the javax.net.ssl trust store, set before the view model exists.
@RunWith(RobolectricTestRunner::class)
class ImageStudioTest {
    /**
     * Runs as a field initializer, so the trust store is set before any test body builds a view
     * model.
     */
    private val server = TestServer().apply { trustForDefaultClients() }
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun stop() = server.close()

    /**
     * Polls at most 1000 times with a 10 ms sleep, so it waits roughly ten seconds plus looper
     * time. Under Robolectric the main looper only runs posted work when idled, so each pass idles
     * it before reading the state. If the condition never holds, it fails with the last state in
     * the message.
     */
    private fun AssistantViewModel.await(done: (UiState) -> Boolean): UiState {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done(state.value)) return state.value
            Thread.sleep(10)
        }
        error("Stato atteso mai raggiunto: ${state.value}")
    }

    /**
     * Waits for the initial load before saving, then waits until the saved key shows in the state
     * and the save has finished, so later calls see the server's base URL.
     */
    private fun studio() = AssistantViewModel(app).apply {
        await { !it.loading }
        saveConfig(ProviderConfig(baseUrl = server.baseUrl, apiKey = "k"))
        await { it.config.apiKey == "k" && !it.busy }
    }

    /**
     * The prompt must be set before generateImage. The returned state is the first one in which
     * imageGenerating is false.
     */
    private fun AssistantViewModel.generate(prompt: String): UiState {
        imagePrompt(prompt)
        generateImage()
        return await { !it.imageGenerating }
    }

    @Test fun generationSavesTheImageAndCountsIt() {
        // One queued reply carries a real base64 PNG from png() and a usage cost of 0.04, which
        // should surface as the image's costUsd.
        server.enqueue("""{"data":[{"b64_json":"${png()}"}],"usage":{"cost":0.04}}""")
        val vm = studio()
        // The padded prompt checks trimming: the saved image and the request body both carry the
        // text without the outer spaces.
        val state = vm.generate("  Un faro al tramonto ")

        val image = state.images.single()
        assertEquals("Un faro al tramonto", image.prompt)
        assertEquals("image/png", image.mime)
        assertEquals(0.04, image.costUsd!!, 0.0)
        assertTrue(image.file.isFile)
        // Awaited separately because the count may be published after imageGenerating has already
        // turned false.
        vm.await { it.imageAllowance.used == 1 }
        // Saving the config sent nothing, so the first recorded request is the image call.
        val request = server.server.takeRequest()
        assertEquals("/api/v1/images", request.url.encodedPath)
        assertEquals("Un faro al tramonto", JSONObject(request.body!!.utf8()).getString("prompt"))
        // A fresh start finds the gallery and the allowance where they were left.
        val restarted = AssistantViewModel(app).await { it.images.isNotEmpty() && it.imageAllowance.used == 1 }
        assertEquals(listOf(image.id), restarted.images.map { it.id })
        // The daily limit is 25, so one counted try leaves 24.
        assertEquals(24, restarted.imageAllowance.remaining)
    }

    /**
     * A 402 refusal leaves the count at 0, while a 500 counts the try and saves no image. Only a
     * refusal by the provider hands the try back.
     */
    @Test fun onlyARejectedRequestGivesTheTryBack() {
        val vm = studio()
        server.enqueue("{}", code = 402)
        var state = vm.generate("Un gatto")
        assertEquals("Credito del provider insufficiente.", state.notice)
        // A new ImageStore reads the same persisted allowance the view model updated.
        assertEquals(0, ImageStore(app).allowance().used)

        server.enqueue("{}", code = 500)
        state = vm.generate("Un gatto")
        assertTrue(state.notice!!.endsWith("Il tentativo resta conteggiato per oggi."))
        assertEquals(1, ImageStore(app).allowance().used)
        assertTrue(state.images.isEmpty())
    }

    @Test fun aRequestRefusedBeforeItLeavesCostsNoTry() {
        val vm = studio()
        // Swapping the scheme to http makes the URL fail the HTTPS check before any request is
        // sent.
        vm.saveConfig(ProviderConfig(baseUrl = server.baseUrl.replace("https:", "http:"), apiKey = "k"))
        vm.await { it.config.baseUrl.startsWith("http:") && !it.busy }
        val state = vm.generate("Un gatto")

        assertEquals("Inserisci un URL HTTPS valido, senza credenziali o parametri.", state.notice)
        // Zero requests and zero used tries show the refusal happened before the network call and
        // before a try was reserved.
        assertEquals(0, server.server.requestCount)
        assertEquals(0, ImageStore(app).allowance().used)
    }

    @Test fun theTwentySixthRequestOfADayIsRefused() {
        val store = ImageStore(app)
        // Twenty-five reservations fill today's allowance before the view model is even created.
        repeat(25) { store.reserve() }
        val vm = studio()
        val state = vm.generate("Un cane")

        assertEquals("Hai raggiunto il limite di 25 immagini per oggi. Riprova domani.", state.notice)
        // The 26th request is refused locally, so the server sees nothing.
        assertEquals(0, server.server.requestCount)
        // The next day starts afresh, and a clock moved back afterwards stays on that later day.
        val tomorrow = ImageStore(app, today = { LocalDate.now().plusDays(1) })
        assertEquals(25, tomorrow.allowance().remaining)
        tomorrow.reserve()
        // After the reservation made "tomorrow", a store on the real date reports 24 remaining,
        // not 0. The stored day stays at the later date and is not reset by the earlier clock.
        assertEquals(24, ImageStore(app).allowance().remaining)
    }
}

/**
 * Encodes a blank 64×48 RGB image as PNG and then base64, so the reply holds an image that
 * decodes.
 */
private fun png(): String {
    val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
    return Base64.getEncoder().encodeToString(bytes.toByteArray())
}

