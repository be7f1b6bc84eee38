package it.zentenix.app

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayInputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start shows the home, reaches the settings, back returns to the home, and the settings stay reachable. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeAndSettingsStayReachableOnceAKeyIsSaved() {
        compose.onNodeWithText("IL TUO ASSISTENTE").assertIsDisplayed()
        // With no API key yet, the home offers the way to the settings.
        compose.onNodeWithText("Aggiungi la chiave AI nelle Impostazioni").performScrollTo().performClick()
        compose.onNodeWithText("IMPOSTAZIONI").assertIsDisplayed()
        compose.onNode(hasSetTextAction() and hasText("API key")).performTextReplacement("sk-salvata")
        compose.onNodeWithText("Salva").performScrollTo().performClick()
        // The save is asynchronous; its confirmation shows when it is done.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Impostazioni salvate.").fetchSemanticsNodes().isNotEmpty() }
        // The back dispatcher is driven on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // The home heading holds a literal line break, which the text match must include.
        compose.onNodeWithText("Da dove\ncominciamo?").assertIsDisplayed()

        // With the key saved the home's shortcut is gone; the app's own entry still opens the settings.
        compose.onNodeWithText("Aggiungi la chiave AI nelle Impostazioni").assertDoesNotExist()
        // Mixed case, unlike the settings heading "IMPOSTAZIONI" checked after it.
        compose.onNodeWithText("Impostazioni").performClick()
        compose.onNodeWithText("IMPOSTAZIONI").assertIsDisplayed()
    }

    @Test fun theVideoTabShowsARefusedWavImport() {
        compose.onNodeWithText("Video").performClick()
        // A canonical header whose RIFF tag is missing: the import checks it and refuses it.
        val wav = ByteArray(44).also { "fmt ".toByteArray().copyInto(it, 12); it[16] = 16; "data".toByteArray().copyInto(it, 36) }
        val uri = Uri.parse("content://test/voce.wav")
        // The content resolver has nothing to open for this URI unless a stream is registered.
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(wav))
        val vm = ViewModelProvider(compose.activity)[AssistantViewModel::class.java]
        vm.importVideoAudio(uri)

        val message = "Registrazione WAV non valida. Registra di nuovo l’audio."
        // The import resumes on the main looper, so it is idled on every check.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.notice == message }
        // The notice may sit below the visible part of the list, so it is scrolled into view
        // before being checked.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(message))
        compose.onNodeWithText(message).assertIsDisplayed()
    }
}
