/*
 * Starts the Compose UI and routes between screens with two saveable values. tab is the bottom-bar
 * index from 0 to 3, and screen is the page inside the assistant tab. Tabs 1 to 3 show their
 * studio or settings whatever screen holds, and every tab tap or back press resets screen to HOME.
 * One AssistantViewModel is handed to every screen, and its state flow is collected only while the
 * activity is at least started.
 */
package it.zentenix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/** The start: one view model for the whole app and a plain switch between its screens. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ZentenixTheme { ZentenixApp() } }
    }
}

private enum class Screen { HOME, CHAT, DRAWERS }

@Composable
private fun ZentenixApp(vm: AssistantViewModel = viewModel()) {
    val state by vm.state.collectAsStateWithLifecycle()
    // Indices follow the order of the bottom-bar list below: 0 assistant, 1 images, 2 video, 3
    // settings.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var screen by rememberSaveable { mutableStateOf(Screen.HOME) }
    // Resetting screen as well means that leaving settings, by back or by the assistant tab, lands
    // on the home.
    val settings = { tab = 3; screen = Screen.HOME }
    // Back from any screen or studio returns to the home; from the home it leaves the app.
    BackHandler(enabled = tab != 0 || screen != Screen.HOME) { tab = 0; screen = Screen.HOME }
    Scaffold(
        containerColor = night,
        bottomBar = {
            NavigationBar(containerColor = panel) {
                listOf(
                    "Assistente" to Icons.Outlined.Forum, "Immagini" to Icons.Outlined.Image,
                    "Video" to Icons.Outlined.Movie, "Impostazioni" to Icons.Outlined.Settings,
                )
                    .forEachIndexed { index, (label, icon) ->
                        NavigationBarItem(
                            selected = tab == index,
                            onClick = { tab = index; screen = Screen.HOME },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(label) },
                        )
                    }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // tab is checked first, so screen only decides what is shown on tab 0.
            when {
                tab == 1 -> ImageStudioScreen(state, vm, settings)
                tab == 2 -> VideoStudioScreen(state, vm, settings)
                tab == 3 -> SettingsScreen(state, vm)
                screen == Screen.CHAT -> ChatScreen(state, vm)
                // openDrawer runs in the view model before the switch to CHAT, so the chat opens
                // on that drawer.
                screen == Screen.DRAWERS -> DrawersScreen(state, vm, onOpen = { vm.openDrawer(it); screen = Screen.CHAT })
                else -> AssistantHome(
                    state,
                    onNewTopic = { vm.newTopic(); screen = Screen.CHAT },
                    onResume = { screen = Screen.CHAT },
                    onDrawers = { screen = Screen.DRAWERS },
                    onSettings = settings,
                )
            }
        }
    }
}
