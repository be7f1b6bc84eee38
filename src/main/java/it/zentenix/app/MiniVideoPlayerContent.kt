/*
 * Shows a card with a title, a close button and a looping VideoView for the given file, or an
 * error message once playback fails. It shares two states with its caller. playerState receives
 * the created VideoView so that cleanup code, such as MiniVideoPlayerDisposeResult, can stop it.
 * errorState is set by the player's error listener, and the next recomposition then swaps the
 * player for the message. onDismiss is only called from the close button.
 */
package it.zentenix.app

import android.content.Context
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

private class MiniVideoPlayerContent(
    private val errorState: MutableState<Boolean>,
    private val file: File,
    private val onDismiss: () -> Unit,
    private val playerState: MutableState<VideoView?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    "Il tuo mini video",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                )
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }

            // Reading errorState here subscribes this composition to it, so the error listener's
            // write recomposes into this branch and removes the AndroidView, which runs onRelease.
            if (errorState.value) {
                Text(
                    "Impossibile riprodurre il video. Puoi salvarlo e aprirlo con un altro lettore.",
                    color = alert,
                )
            } else {
                AndroidView(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    factory =
                        remember(file, errorState) {
                            { context: Context ->
                                VideoView(context).apply {
                                    // Published before playback starts, so disposal can stop this
                                    // view even if it never becomes prepared.
                                    playerState.value = this
                                    val controller = MediaController(context)
                                    controller.setAnchorView(this)
                                    setMediaController(controller)
                                    // Returning true marks the error as handled, so VideoView
                                    // shows no default error dialog of its own.
                                    setOnErrorListener { _, _, _ ->
                                        errorState.value = true
                                        true
                                    }
                                    // Looping is set on the prepared MediaPlayer, the first point
                                    // at which it exists, then playback starts at once.
                                    setOnPreparedListener { mediaPlayer ->
                                        mediaPlayer.isLooping = true
                                        start()
                                    }
                                    // Set last so that the controller and both listeners are
                                    // attached before preparation begins.
                                    setVideoPath(file.absolutePath)
                                }
                            }
                        },
                    // Stop playback when the view leaves the composition
                    onRelease = remember { { videoView: VideoView -> videoView.stopPlayback() } },
                )
            }
        }
    }
}
