package it.zentenix.app

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Launches MainActivity with Robolectric as its host and uses it as a person would: enters the
 * provider in the settings, starts a new topic, sends one question and prints what the app filed.
 * Not part of the test suite (its name is not a test name); the README runs it against the
 * stand-in with -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        // Both values can be overridden with -Dzentenix.baseUrl and -Dzentenix.ask.
        val baseUrl = System.getProperty("zentenix.baseUrl", "https://127.0.0.1:8443/api/v1")
        val question = System.getProperty("zentenix.ask", "Mi chiamo Luca e gioco a calcio. Come preparo la partita di sabato?")
        app.onNodeWithText("Aggiungi la chiave AI nelle Impostazioni").performScrollTo().performClick()
        app.onNode(hasSetTextAction() and hasText("URL base")).performTextReplacement(baseUrl)
        app.onNode(hasSetTextAction() and hasText("API key")).performTextReplacement("chiave-locale")
        app.onNodeWithText("Salva").performScrollTo().performClick()
        // Asking the provider scoped to the activity returns the same view model the screens use.
        val vm = ViewModelProvider(app.activity)[AssistantViewModel::class.java]
        // The save is asynchronous; leaving the settings earlier could send the question without
        // the new provider.
        app.waitUntil(10_000) { vm.state.value.config.baseUrl == baseUrl }
        // Back is dispatched on the UI thread; from the settings it returns to the home.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithText("Nuovo Argomento").performClick()
        app.onNode(hasSetTextAction() and hasText("Scrivi un messaggio…")).performTextReplacement(question)
        app.onNodeWithContentDescription("Invia").performClick()
        // The view model resumes on the main looper, which Robolectric runs only when asked.
        app.waitUntil(120_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.run { !busy && (turns.isNotEmpty() || notice != null) } }
        // The wait also ends on a notice, so a refused request prints its notice instead of timing
        // out.
        val state = vm.state.value
        println("\n== ZenteNix ==")
        state.notice?.let { println("Avviso: $it") }
        state.turns.forEach { turn ->
            println("Cassetto: ${state.drawers.firstOrNull { it.id == turn.drawerId }?.name}")
            println("Domanda: ${turn.user}\nRisposta: ${turn.answer}")
            turn.web.sources.forEach { println("Fonte: ${it.title} · ${it.url}") }
        }
        state.memories.forEach { println("Ricordo: ${it.text}") }
    }
}
