package it.zentenix.app

import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import it.zentenix.core.VideoAction
import it.zentenix.core.VideoEditor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import android.graphics.Bitmap

@Composable
fun VideoStudioScreen(
    state: UiState,
    vm: AssistantViewModel,
    onSettings: () -> Unit,
) {
    val ctx = LocalContext.current
    var cameraUri by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingSave by rememberSaveable { mutableStateOf<String?>(null) }
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteId by remember { mutableStateOf<StudioVideo?>(null) }
    var showPrompt by remember { mutableStateOf(false) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A video that can be recovered, or one still being submitted, blocks all editing until it is
    // resolved or abandoned.
    val recoverableVideo = state.videos.firstOrNull { it.recoverable || it.status == "submitting" }
    // Editing is allowed only when no other job, recording or video operation is running and
    // nothing is waiting for recovery.
    val editable = !state.busy && !state.recording && !state.videoWorking && recoverableVideo == null
    val editor = state.videoEditor
    val requiredCredits = editor.generatedSeconds(state.videoModel)
    val editorValidation = editor.problem(state.videoModel)
    // The allowance is compared with the seconds the current editor settings would generate for
    // the chosen model.
    val hasCredits = state.videoAllowance.seconds >= requiredCredits

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) vm.videoReference(uri) }
    // The capture target is kept in saveable state because the activity can be recreated while the
    // camera app is open. A failed or cancelled capture deletes the placeholder entry; a failed
    // delete is ignored.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri
        if (uri != null) {
            if (ok) vm.videoReference(uri.toUri())
            else runCatching { ctx.contentResolver.delete(uri.toUri(), null, null) }
        }
        // Cleared in every case so a stale target is never reused by the next capture.
        cameraUri = null
    }
    // The video id to export is held in saveable state across the document picker; a cancelled
    // picker (null uri) only clears it.
    val videoSaver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("video/mp4"),
    ) { uri ->
        if (uri != null) pendingSave?.let { vm.exportVideo(it, uri) }
        pendingSave = null
    }
    // Refreshes the clock and the remaining allowance every 30 seconds.
    LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis(); vm.refreshVideoAllowance(); delay(30_000) } }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { StudioTitle() }
        item { StudioClock(state = state, now = now) }
        item {
            StudioActions(
                state = state, editor = editor, vm = vm, editable = editable, picker = picker, ctx = ctx,
                cameraUri = cameraUri, camera = camera,
            )
        }
        item { StudioSettingsRow(vm = vm, editor = editor, editable = editable) }
        item { StudioEditorRow(editor = editor, vm = vm, editable = editable) }
        // The team flag row is present only when the editor's actions include that option.
        if (VideoAction.TEAM_FLAG in editor.actions) {
            item { StudioTeamFlag(editor = editor, vm = vm, editable = editable) }
        }
        item { StudioHistoryHeader(state = state, vm = vm, editable = editable) }
        item {
            StudioPromptRow(
                editor = editor, state = state, vm = vm, editable = editable, editorValidation = editorValidation,
                recoverableVideo = recoverableVideo, onSettings = onSettings,
                hasCredits = hasCredits, requiredCredits = requiredCredits, now = now,
                showPrompt = showPrompt, deleteId = deleteId,
            )
        }
        item { StudioFooter() }
        if (state.videos.isEmpty()) {
            item { StudioEmptyState() }
        }
        // Keys are the video ids, so rows keep their state when the list changes order.
        items(state.videos, key = { it.id }) { video ->
            StudioVideoItem(
                video = video,
                expandedId = expandedId, pendingSave = pendingSave,
                videoSaver = videoSaver, vm = vm, state = state,
                ctx = ctx, editable = editable, deleteId = deleteId,
            )
        }
    }
    if (showPrompt) {
        AlertDialog(
            onDismissRequest = { showPrompt = false },
            confirmButton = { TextButton(onClick = { showPrompt = false }) { Text("Chiudi") } },
            title = { Text("Prompt") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    SelectionContainer {
                        StudioPromptText(editorProblem = editorValidation, state = state, editor = editor)
                    }
                }
            },
        )
    }
    // Recoverable entries are "abandoned" rather than deleted; the flag is passed on so the view
    // model can treat the two cases differently.
    deleteId?.let { video ->
        AlertDialog(
            onDismissRequest = { deleteId = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteVideo(video.id, video.recoverable); deleteId = null }) {
                    Text(if (video.recoverable) "Abbandona" else "Elimina")
                }
            },
            dismissButton = { TextButton(onClick = { deleteId = null }) { Text("Annulla") } },
            title = { Text(if (video.recoverable) "Abbandona recupero?" else "Elimina mini video?") },
            text = {
                Text(
                    if (video.recoverable) "La richiesta sarà rimossa dall’app e non potrai più recuperarla qui. Il provider può continuare la generazione; i secondi non vengono restituiti."
                    else "Verrà rimosso dall’archivio dell’app. Le copie esportate restano disponibili e il saldo non cambia.",
                )
            },
        )
    }
    // If the expanded id no longer matches a video with a file, nothing is shown, but the id stays
    // set.
    expandedId?.let { id ->
        state.videos.find { it.id == id }?.file?.let { file ->
            MiniVideoPlayer(file = file, onDismiss = { expandedId = null })
        }
    }
}

// Remaining wait, rounded up to whole minutes and shown as at least one minute.
private fun videoWait(until: Long, now: Long): String {
    // Adding 59 999 before dividing rounds up: 61 000 ms left gives (61 000 + 59 999) / 60 000 = 2
    // min. A past deadline is clamped to zero first, so it yields 0 here and the final branch
    // shows "1 min".
    val minutes = (((until - now).coerceAtLeast(0L) + 59_999L) / 60_000L)
    // From 60 minutes on the wait is split into hours and minutes, e.g. 125 becomes "2 h 5 min".
    if (minutes >= 60) {
        val h = minutes / 60
        val m = minutes % 60
        return "$h h $m min"
    }
    return "${minutes.coerceAtLeast(1L)} min"
}

@Composable
private fun VideoThumbnail(file: File) {
    // The thumbnail is decoded off the main thread and decoded again when the file changes;
    // nothing is drawn until it is ready or if decoding yields null.
    val thumb by produceState<Bitmap?>(null, file) {
        value = withContext(Dispatchers.IO) { decodeVideoThumbnail(file) }
    }
    thumb?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = "Anteprima del mini video",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun MiniVideoPlayer(file: File, onDismiss: () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current
    // The VideoView is kept here so the lifecycle observer and the buttons can reach the instance
    // that the factory creates.
    val videoView = remember { mutableStateOf<VideoView?>(null) }
    // The error flag is keyed to the file, so a new file starts without the error text.
    val failed = remember(file) { mutableStateOf(false) }
    // Playback pauses when the host stops and is fully stopped when the player leaves composition,
    // so the media player is released along with the dialog.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) videoView.value?.pause()
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose {
            lifecycle.lifecycle.removeObserver(observer)
            videoView.value?.stopPlayback()
        }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = night) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AndroidView(
                    factory = { viewContext ->
                        VideoView(viewContext).also { view ->
                            videoView.value = view
                            view.setVideoURI(file.toUri())
                            // Playback starts only after preparation and loops until it is paused
                            // or disposed.
                            view.setOnPreparedListener { player ->
                                player.isLooping = true
                                view.start()
                            }
                            // Returning true marks the error as handled, so the platform does not
                            // show its own error dialog.
                            view.setOnErrorListener { _, _, _ -> failed.value = true; true }
                            // Tapping the video toggles playback, the same as the play button.
                            view.setOnClickListener { if (view.isPlaying) view.pause() else view.start() }
                        }
                    },
                )
                if (failed.value) {
                    Text(
                        text = "Impossibile aprire il video.",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Row(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(6.dp),
                ) {
                    IconButton(
                        onClick = { videoView.value?.let { view -> if (view.isPlaying) view.pause() else view.start() } },
                    ) {
                        Icon(Icons.Outlined.PlayCircle, "Riproduci o metti in pausa.", tint = Color.White)
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Outlined.Close, "Chiudi il video.", tint = Color.White)
                    }
                }
            }
        }
    }
}
