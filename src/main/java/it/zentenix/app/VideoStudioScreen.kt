/*
 * Builds the video studio screen: a scrolling list with the seconds balance, the editor controls,
 * the prompt row and one card per stored video, plus the dialogs and full-screen player these
 * open. VideoStudioScreen owns the screen-level state holders (camera uri, video awaiting an
 * export destination, expanded and to-be-deleted video, prompt flag, clock) and passes them down,
 * so cards and buttons write them and the dialogs at the end of the function react. Work such as
 * importing, exporting and deleting is forwarded to the view model, while the screen only reads
 * the UiState it is given. Editing locks while work is in progress or any video is recoverable or
 * still submitting. videoWait turns millisecond deadlines into the minute strings shown by the
 * balance panel and VideoCredit.
 */
package it.zentenix.app

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import android.widget.VideoView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.Schedule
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import it.zentenix.core.VideoQuota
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
    // Saveable so the uri survives activity recreation while the camera app is in front; it is
    // handed to StudioActions with the launcher and read back in the camera callback below.
    val cameraUri = rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the video whose export waits for the user to pick a destination document; the saver
    // callback reads and clears it.
    val pendingSave = rememberSaveable { mutableStateOf<String?>(null) }
    // Id of the video open in the full-screen player; it is looked up again in state.videos each
    // composition rather than holding the video itself.
    val expandedId = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, not saveable, so an open delete confirmation is lost on recreation; it holds
    // the whole video because the dialog needs its recoverable flag.
    val deleteId = remember { mutableStateOf<StudioVideo?>(null) }
    val showPrompt = remember { mutableStateOf(false) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // A recoverable video or one still in "submitting" counts as an unfinished request; its
    // presence alone disables editing, and it is passed to the prompt row.
    val recoverableVideo = state.videos.firstOrNull { it.recoverable || it.status == "submitting" }
    // All four conditions must hold; for example, busy false, not recording, no video work, but
    // one video with status "submitting" still gives false.
    val editable = !state.busy && !state.recording && !state.videoWorking && recoverableVideo == null
    val editor = state.videoEditor
    val requiredCredits = editor.generatedSeconds(state.videoModel)
    val editorValidation = editor.problem(state.videoModel)
    // Compares the balance with the seconds this editor setup would generate; with 10 seconds left
    // and 12 required, hasCredits is false.
    val hasCredits = state.videoAllowance.seconds >= requiredCredits

    // A null uri means the user cancelled the picker, so nothing is sent.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) vm.videoReference(uri) }
    // On failure or cancel the uri prepared for the photo is deleted through the content resolver,
    // with any exception swallowed; on success it becomes the video reference.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        if (uri != null) {
            if (ok) vm.videoReference(uri.toUri())
            else runCatching { ctx.contentResolver.delete(uri.toUri(), null, null) }
        }
        // Cleared in every case so a later result never reuses an old uri.
        cameraUri.value = null
    }
    // The launch input is the suggested file name; the returned uri is where the chosen video is
    // exported.
    val videoSaver = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("video/mp4"),
    ) { uri ->
        if (uri != null) pendingSave.value?.let { vm.exportVideo(it, uri) }
        pendingSave.value = null
    }
    // Refreshes the clock and the remaining allowance every 30 seconds.
    LaunchedEffect(Unit) { while (true) { now.longValue = System.currentTimeMillis(); vm.refreshVideoAllowance(); delay(30_000) } }

    // Fixed items come first, then one card per video; entries appear in the order of
    // state.videos.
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
        item { VideoEnvironmentPicker(editor = editor, enabled = editable, onEdit = vm::editVideo) }
        item { VideoActionPicker(editor = editor, enabled = editable, onToggle = vm::toggleVideoAction) }
        // The team flag editor is shown only while the TEAM_FLAG action is selected in the editor.
        if (VideoAction.TEAM_FLAG in editor.actions) {
            item { StudioTeamFlag(editor = editor, vm = vm, editable = editable) }
        }
        item { VideoTimingEditor(state = state, vm = vm, enabled = editable) }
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
        // Keys are video ids, so they must be unique across the list; keyed rows keep their state
        // when videos are added or removed.
        items(state.videos, key = { it.id }) { video ->
            StudioVideoItem(
                video = video,
                expandedId = expandedId, pendingSave = pendingSave,
                videoSaver = videoSaver, vm = vm, state = state,
                ctx = ctx, editable = editable, deleteId = deleteId,
            )
        }
    }
    // The prompt text sits in a scrollable column capped at 420 dp, and SelectionContainer lets
    // the user select and copy it.
    if (showPrompt.value) {
        AlertDialog(
            onDismissRequest = { showPrompt.value = false },
            confirmButton = { TextButton(onClick = { showPrompt.value = false }) { Text("Chiudi") } },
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
    // The confirm button passes the recoverable flag to deleteVideo and closes the dialog;
    // dismissing or cancelling only clears deleteId.
    deleteId.value?.let { video ->
        AlertDialog(
            onDismissRequest = { deleteId.value = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteVideo(video.id, video.recoverable); deleteId.value = null }) {
                    // Recoverable requests are "abandoned": the text warns that the provider may
                    // keep generating and the seconds are not returned, while deleting a finished
                    // video leaves exported copies and the balance untouched.
                    Text(if (video.recoverable) "Abbandona" else "Elimina")
                }
            },
            dismissButton = { TextButton(onClick = { deleteId.value = null }) { Text("Annulla") } },
            title = { Text(if (video.recoverable) "Abbandona recupero?" else "Elimina mini video?") },
            text = {
                Text(
                    if (video.recoverable) "La richiesta sarà rimossa dall’app e non potrai più recuperarla qui. Il provider può continuare la generazione; i secondi non vengono restituiti."
                    else "Verrà rimosso dall’archivio dell’app. Le copie esportate restano disponibili e il saldo non cambia.",
                )
            },
        )
    }
    // No player is shown when the id is no longer in the list or the video has no file; expandedId
    // then stays set until cleared.
    expandedId.value?.let { id ->
        state.videos.find { it.id == id }?.file?.let { file ->
            MiniVideoPlayer(file = file, onDismiss = { expandedId.value = null })
        }
    }
}

// Remaining wait, rounded up to whole minutes and shown as at least one minute.
private fun videoWait(until: Long, now: Long): String {
    // Adding 59,999 before dividing rounds up: 90,000 ms left gives 149,999 / 60,000 = 2 minutes,
    // and a past deadline gives 0, which the last line raises to 1 min.
    val minutes = (((until - now).coerceAtLeast(0L) + 59_999L) / 60_000L)
    // From one hour on, the text is split, so 125 minutes gives "2 h 5 min" and exactly 60 gives
    // "1 h 0 min".
    if (minutes >= 60) {
        val h = minutes / 60
        val m = minutes % 60
        return "$h h $m min"
    }
    return "${minutes.coerceAtLeast(1L)} min"
}

/** The shared balance of generated seconds and when the next one comes back. */
@Composable
private fun StudioClock(state: UiState, now: MutableLongState) {
    val allowance = state.videoAllowance
    Surface(shape = RoundedCornerShape(16.dp), color = panel, border = BorderStroke(1.dp, border)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Schedule, null, tint = cyan)
            Column(Modifier.weight(1f)) {
                Text("${allowance.seconds} di ${VideoQuota.MAX_SECONDS} secondi disponibili", style = MaterialTheme.typography.titleMedium)
                // A null nextSecondAt is read as a full balance; reading now.longValue makes this
                // text recompose on each 30-second tick of the screen's clock.
                Text(
                    allowance.nextSecondAt?.let { "Un secondo in più tra ${videoWait(it, now.longValue)}" } ?: "Saldo completo",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the cost of the current setup against the balance; when enough is false and availableAt
 * returns null, no wait line is shown.
 */
@Composable
internal fun VideoCredit(required: Int, enough: Boolean, state: UiState, clock: MutableLongState) =
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Questo video usa $required s · saldo ${state.videoAllowance.seconds} s", style = MaterialTheme.typography.titleSmall)
        // Without enough seconds the wait is counted up to the moment all the missing ones are back.
        if (!enough) state.videoAllowance.availableAt(required)?.let {
            Text("Secondi sufficienti tra ${videoWait(it, clock.longValue)}.", color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }

@Composable
private fun StudioVideoItem(
    video: StudioVideo,
    expandedId: MutableState<String?>,
    pendingSave: MutableState<String?>,
    videoSaver: ManagedActivityResultLauncher<String, Uri?>,
    vm: AssistantViewModel,
    state: UiState,
    ctx: Context,
    editable: Boolean,
    deleteId: MutableState<StudioVideo?>,
) = Surface(shape = RoundedCornerShape(18.dp), color = panel, border = BorderStroke(1.dp, border)) {
    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The clickable thumbnail appears only for videos with a local file; tapping it opens the
        // player through expandedId.
        video.file?.let { file ->
            Box(
                Modifier.fillMaxWidth().height(280.dp).clip(RoundedCornerShape(12.dp)).background(night)
                    .clickable(onClickLabel = "Riproduci il mini video") { expandedId.value = video.id },
                contentAlignment = Alignment.Center,
            ) {
                VideoThumbnail(file)
                Icon(Icons.Outlined.PlayCircle, null, Modifier.size(52.dp), tint = Color.White)
            }
        }
        // Falls back to the model title when the video carries no editor setup.
        Text(video.editor?.title ?: video.model.title, style = MaterialTheme.typography.titleSmall)
        // Known provider and app statuses get Italian labels; any other status string is shown as
        // it is.
        val status = when (video.status) {
            "saved" -> "Pronto"
            "submitting" -> "Invio in corso"
            "pending", "in_progress" -> "In preparazione dal provider"
            "completed" -> "Generato, da scaricare"
            "unknown" -> "Esito dell’invio incerto"
            "failed" -> "Generazione non riuscita"
            "cancelled" -> "Annullato dal provider"
            "expired" -> "Scaduto sul provider"
            else -> video.status
        }
        Text(
            "$status · ${video.model.title} · ${video.duration} s · ${DateUtils.formatDateTime(ctx, video.created, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)}",
            color = if (video.status in setOf("unknown", "failed", "cancelled", "expired")) alert else muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (video.file != null) {
                TextButton(onClick = { expandedId.value = video.id }) { Text("Guarda") }
                // pendingSave is set before launching so the saver callback knows which video to
                // export; if the launch throws, it is reset and a notice is shown instead. take(8)
                // returns the whole id when it is shorter than eight characters.
                TextButton(
                    onClick = {
                        pendingSave.value = video.id
                        runCatching { videoSaver.launch("zentenix-mini-video-${video.id.take(8)}.mp4") }
                            .onFailure { pendingSave.value = null; vm.notice("Impossibile aprire il salvataggio.") }
                    },
                    enabled = !state.busy,
                ) { Text("Salva") }
            }
            // A pending request can be abandoned even while it is being recovered; other videos
            // wait until nothing is running.
            TextButton(onClick = { deleteId.value = video }, enabled = if (video.recoverable) !state.busy else editable) {
                Text(if (video.recoverable) "Abbandona" else "Elimina", color = alert)
            }
        }
    }
}

@Composable
private fun VideoThumbnail(file: File) {
    // Decoding runs on the IO dispatcher and restarts when the file changes; the value stays null
    // until it finishes.
    val thumb by produceState<Bitmap?>(null, file) {
        value = withContext(Dispatchers.IO) { decodeVideoThumbnail(file) }
    }
    // Nothing is drawn while decoding runs or if it yields null, leaving only the card background
    // and the play icon.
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
    // Holds the VideoView created in the factory so the lifecycle observer, the dispose step and
    // the play button can reach it.
    val videoView = remember { mutableStateOf<VideoView?>(null) }
    // Keyed on the file, so the error flag resets when a different video is opened.
    val failed = remember(file) { mutableStateOf(false) }
    // Pauses playback when the host stops, and on leaving composition removes the observer and
    // stops playback to release the player.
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
                            // Playback starts only once the media is prepared, and looping keeps
                            // the clip repeating until the user pauses or closes.
                            view.setOnPreparedListener { player ->
                                player.isLooping = true
                                view.start()
                            }
                            // Returning true marks the error as handled, so VideoView shows no
                            // dialog of its own and the text below appears instead.
                            view.setOnErrorListener { _, _, _ -> failed.value = true; true }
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
                // statusBarsPadding keeps the buttons below the status bar in this full-screen
                // dialog.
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
