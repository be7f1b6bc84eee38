package it.zentenix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start shows the home, reaches the settings, and back returns to the home. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeAndBackReturnsFromSettings() {
        compose.onNodeWithText("IL TUO ASSISTENTE").assertIsDisplayed()
        // With no API key yet, the home offers the way to the settings.
        compose.onNodeWithText("Aggiungi la chiave AI nelle Impostazioni").performScrollTo().performClick()
        compose.onNodeWithText("IMPOSTAZIONI").assertIsDisplayed()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Da dove\ncominciamo?").assertIsDisplayed()
    }
}
