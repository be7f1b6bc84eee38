/*
 * Renders a Compose panel for the avatar's voice track, where the user can record from the
 * microphone, import an audio file, listen to a preview, or remove the audio. Recording, import
 * and removal go to the view model, while playback stays local in a remembered MediaPlayer and
 * temporary WAV file. stopPreview is the one teardown path. It runs before every other button
 * action, when the effect keys change, on ON_STOP and on disposal, so at most one player and one
 * preview file exist at a time. A coroutine keyed on recordingForVideo counts whole seconds for
 * the status line.
 */
package it.zentenix.app

import android.Manifest
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import it.zentenix.core.VideoAudio
import java.io.File
import kotlinx.coroutines.delay

@Composable
fun VideoAudioControls(
    state: UiState,
    vm: AssistantViewModel,
    enabled: Boolean,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A non-null player means a preview is playing, and the listen button toggles on this.
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val previewFileState = remember { mutableStateOf<File?>(null) }
    // Whole seconds since the current recording began; it is reset to 0 each time the counting
    // effect relaunches.
    val elapsedSeconds = remember { mutableIntStateOf(0) }

    // Recording starts only once RECORD_AUDIO is granted, and a denial shows a notice instead.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) vm.startVideoRecording()
        else vm.notice("Il permesso microfono serve per registrare la voce dell’avatar.")
    }

    // A cancelled picker delivers null, which is ignored.
    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { selectedUri ->
        if (selectedUri != null) vm.importVideoAudio(selectedUri)
    }

    // The player is released before the file is deleted so the file is no longer being read.
    // runCatching keeps a failing release from skipping the cleanup. With nothing active it does
    // nothing, because each step checks for null.
    fun stopPreview() {
        runCatching { playerState.value?.release() }
        playerState.value = null
        previewFileState.value?.delete()
        previewFileState.value = null
    }

    DisposableEffect(state.videoAudio, state.videoEditor.maxSeconds, state.recording, lifecycle) {
        // Any change of audio, limit or recording ends the preview, as do ON_STOP and disposal.
        stopPreview()
        // Moving the app to the background ends playback and removes the preview file.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopPreview()
        }
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
            stopPreview()
        }
    }

    // When the key changes, the running effect is cancelled at delay and a new one starts, zeroing
    // the count. If recording is false, the loop never runs.
    LaunchedEffect(state.recordingForVideo) {
        elapsedSeconds.intValue = 0
        while (state.recordingForVideo) {
            delay(1_000)
            elapsedSeconds.intValue += 1
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("La voce del tuo avatar", style = MaterialTheme.typography.titleMedium)
        Text(
            text = when {
                // For example, with maxSeconds 30 and twelve ticks this reads "Registrazione · 12
                // / 30 s".
                state.recordingForVideo -> "Registrazione · ${elapsedSeconds.intValue} / ${state.videoEditor.maxSeconds} s"
                else -> state.videoAudio?.label
                    ?: "Registra la frase che vuoi far pronunciare. L’audio resta separato dagli allegati della chat."
            },
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // The button stays usable while recording even when enabled is false, so a recording can
        // still be stopped.
        val recordingControlEnabled = enabled || state.recordingForVideo
        Button(
            onClick = {
                stopPreview()
                if (state.recordingForVideo) vm.stopRecording()
                else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            },
            enabled = recordingControlEnabled,
        ) {
            Text(
                when {
                    state.recordingForVideo -> "Ferma registrazione avatar"
                    state.videoAudio != null -> "Registra di nuovo"
                    else -> "Registra voce avatar"
                },
            )
        }
        // The preview is stopped first so no player or file from the current audio outlives an
        // import.
        TextButton(
            onClick = { stopPreview(); documentLauncher.launch("audio/*") },
            enabled = enabled,
        ) { Text("Importa audio WAV") }
        if (state.videoAudio != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // This button toggles: it stops a playing preview, or otherwise builds a new one.
                TextButton(
                    onClick = {
                        if (playerState.value != null) {
                            stopPreview()
                        } else {
                            try {
                                // VideoAudio.prepare turns the stored audio and the length limit
                                // into the bytes that are written to the preview file.
                                val normalized = VideoAudio.prepare(
                                    state.videoAudio,
                                    state.videoEditor.maxSeconds,
                                )
                                // MediaPlayer needs a file path; the preview lives in the app
                                // cache and is deleted whenever the preview stops.
                                val preview = File.createTempFile("avatar-preview-", ".wav", context.cacheDir)
                                // The file and player are stored before the calls that can throw,
                                // so stopPreview in the catch block can release and delete them.
                                previewFileState.value = preview
                                preview.writeBytes(normalized)
                                val player = MediaPlayer()
                                playerState.value = player
                                player.setDataSource(preview.absolutePath)
                                // Playing to the end tears the preview down, which switches the
                                // label back to "Ascolta registrazione".
                                player.setOnCompletionListener { stopPreview() }
                                player.setOnErrorListener { _, _, _ ->
                                    stopPreview()
                                    vm.notice("Impossibile ascoltare la registrazione.")
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not also call the completion listener.
                                    true
                                }
                                // prepare is the synchronous variant, so start can follow
                                // directly.
                                player.prepare()
                                player.start()
                            } catch (error: Throwable) {
                                stopPreview()
                                // A generic text is used when the exception carries no message.
                                vm.notice(error.message ?: "Audio non disponibile.")
                            }
                        }
                    },
                    enabled = enabled,
                ) { Text(if (playerState.value != null) "Ferma ascolto" else "Ascolta registrazione") }
                // The preview is cleared before the view model drops the audio it was built from.
                TextButton(onClick = { stopPreview(); vm.removeVideoAudio() }, enabled = enabled) {
                    Text("Rimuovi")
                }
            }
        }
        // The limit shown here is the same maxSeconds used by the counter and passed to
        // VideoAudio.prepare.
        Text(
            "Stop automatico dopo ${state.videoEditor.maxSeconds} s. La registrazione non viene conservata dopo la chiusura del processo dell’app.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Importazione: WAV PCM 16 bit, mono, 16 kHz, massimo 30 s. La registrazione nell’app usa già questo formato.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "Quando generi, l’audio viene caricato su audio-host.example per essere letto da HeyGen. Il link scade dopo 2 ore e il file viene eliminato automaticamente. La tua chiave API non viene inviata al server audio.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
