/*
 * Composables for pieces of the mini-video studio screen, plus a thumbnail decoder and thin
 * wrappers over view-model calls. None of them holds state of its own: values come from UiState
 * and VideoEditor. Each change is sent back as vm.editVideo(editor.copy(...)), so a control shows
 * its new value only after the view model publishes the updated editor. Inputs that take the
 * editable flag are disabled by it, and media launch failures are reported through vm.notice
 * instead of being thrown.
 */
package it.zentenix.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import it.zentenix.core.VideoAction
import it.zentenix.core.VideoEditor
import it.zentenix.core.VideoModel
import java.io.File

@Composable
internal fun StudioTitle() = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    SectionLabel("MINI VIDEO")
    Text("Tu, in miniatura", style = MaterialTheme.typography.displaySmall)
    Text("Da una foto nasce un mini video verticale: scegli il set, le azioni e il ritmo.", color = muted, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Two result launchers are passed in: picker takes a MIME type, and camera takes the Uri of the
 * file to fill. cameraUri is owned by the caller, so it outlives this composable and is still set
 * when the camera returns.
 */
@Composable
internal fun StudioActions(
    state: UiState,
    editor: VideoEditor,
    vm: AssistantViewModel,
    editable: Boolean,
    picker: ManagedActivityResultLauncher<String, Uri?>,
    ctx: Context,
    cameraUri: MutableState<String?>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    SectionLabel("01 / IL PROTAGONISTA")
    Text("Scegli la foto", style = MaterialTheme.typography.headlineSmall)
    Text("Una foto nitida di una sola persona, meglio se frontale. Viene inviata al provider solo quando generi.", color = muted, style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // launch can throw, for instance when no app handles the request; runCatching turns any
        // such failure into a notice.
        OutlinedButton(
            onClick = { runCatching { picker.launch("image/*") }.onFailure { vm.notice("Galleria non disponibile.") } },
            enabled = editable,
            modifier = Modifier.weight(1f),
        ) { Text("Galleria") }
        OutlinedButton(
            onClick = {
                try {
                    // Each capture gets its own file in the cache folder the FileProvider shares.
                    val file = File.createTempFile("video-", ".jpg", File(ctx.cacheDir, "capture").apply { mkdirs() })
                    // The authority must equal the one the app's FileProvider is registered under,
                    // or getUriForFile throws and the catch below reports the camera as
                    // unavailable.
                    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
                    // Stored before launch, so the Uri is already known when the camera result
                    // arrives and the catch block can find it if launch fails.
                    cameraUri.value = uri.toString()
                    camera.launch(uri)
                } catch (_: Throwable) {
                    // Any file already handed to cameraUri is deleted through the content
                    // resolver; a failing delete is ignored so the notice below still shows.
                    cameraUri.value?.let { runCatching { ctx.contentResolver.delete(it.toUri(), null, null) } }
                    cameraUri.value = null
                    vm.notice("Fotocamera non disponibile.")
                }
            },
            enabled = editable,
            modifier = Modifier.weight(1f),
        ) { Text("Fotocamera") }
    }
    // Shown only once a reference photo exists; the height cap keeps a tall portrait from pushing
    // the controls off screen.
    state.videoReference?.let { StudioPreview(it, Modifier.fillMaxWidth().heightIn(max = 320.dp), "Foto di riferimento") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Corpo intero", style = MaterialTheme.typography.titleSmall)
            Text("Ricostruisce braccia, gambe e piedi che la foto non mostra.", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // The checked state comes from the editor passed in, not from local state.
        Switch(checked = editor.completeBody, onCheckedChange = { vm.editVideo(editor.copy(completeBody = it)) }, enabled = editable)
    }
}

/**
 * Each keystroke sends a full editor copy with the new team text to the view model.
 */
@Composable
internal fun StudioTeamFlag(editor: VideoEditor, vm: AssistantViewModel, editable: Boolean) = OutlinedTextField(
    value = editor.team,
    onValueChange = { vm.editVideo(editor.copy(team = it)) },
    modifier = Modifier.fillMaxWidth(),
    enabled = editable,
    label = { Text("Nome della squadra") },
    supportingText = { Text("La bandiera prende colori e stemma della squadra (massimo 60 caratteri).") },
    singleLine = true,
)

@Composable
internal fun StudioFooter() = Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    SectionLabel("06 / I TUOI MINI VIDEO")
    Text("Restano nell’app finché non li elimini. Salvali per condividerli.", color = muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * Placeholder card; the icon has a null content description, so screen readers read only the two
 * texts.
 */
@Composable
internal fun StudioEmptyState() = Surface(shape = RoundedCornerShape(18.dp), color = panel, border = BorderStroke(1.dp, border)) {
    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Outlined.Movie, null, Modifier.size(36.dp), tint = muted)
        Text("Nessun mini video per ora", style = MaterialTheme.typography.titleMedium)
        Text("Scegli la foto e l’atmosfera: il primo ciak comparirà qui.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** The prompt the model will receive, or the reason it cannot be written yet. */
@Composable
internal fun StudioPromptText(editorProblem: String?, state: UiState, editor: VideoEditor) =
    Text(editorProblem ?: editor.prompt(state.videoModel), style = MaterialTheme.typography.bodySmall)

/** The middle frame stands for the clip; null when the file cannot be read. */
internal fun decodeVideoThumbnail(file: File): Bitmap? = runCatching {
    // Each call uses a fresh retriever. release in the finally block runs whether reading succeeds
    // or throws, and runCatching then maps any throw to null.
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(file.absolutePath)
        // A missing or non-numeric duration becomes 0, which asks for the frame at the start of
        // the clip.
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        // getFrameAtTime takes microseconds, so milliseconds times 500 is half the duration: a
        // 10,000 ms clip asks for 5,000,000 µs, the 5 s mark.
        retriever.getFrameAtTime(durationMs * 500)
    } finally {
        retriever.release()
    }
}.getOrNull()

@Composable
internal fun ChipLabel(model: VideoModel) = Text("${model.title} · fino a ${model.maxSeconds} s")

@Composable
internal fun VideoError(vm: AssistantViewModel, message: String) = Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(message, Modifier.weight(1f).padding(vertical = 12.dp), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodySmall)
    // Closing only calls clearVideoError; the message shown comes from the caller.
    IconButton(onClick = vm::clearVideoError) { Icon(Icons.Outlined.Close, "Chiudi l’avviso") }
}

/**
 * Both wordings show the same required seconds; enough only picks which text appears.
 */
@Composable
internal fun StartLabel(enough: Boolean, required: Int) =
    Text(if (enough) "Gira il mini video · $required s" else "Secondi insufficienti · ne servono $required")

internal fun startVideoAction(vm: AssistantViewModel) = vm.generateVideo()

/**
 * Retry and videoJobAction both call recoverVideo, so the two buttons share one code path.
 */
internal fun retryVideoAction(vm: AssistantViewModel) = vm.recoverVideo()

/** Asks for the result now instead of waiting for the next poll. */
internal fun videoJobAction(vm: AssistantViewModel) = vm.recoverVideo()

@Composable
internal fun SearchFieldLabel() = Text("Cerca un’azione")

/**
 * No content description, because the search field's label already carries the meaning.
 */
@Composable
internal fun SearchFieldIcon() = Icon(Icons.Outlined.Search, null)

@Composable
internal fun ClearSearchIcon() = Icon(Icons.Outlined.Close, "Cancella la ricerca")

@Composable
internal fun MinimumSecondsLabel(editor: VideoEditor) = Text("Porta la durata a ${editor.minimumSeconds} s")

/**
 * Content descriptions name the action, so screen readers can tell the rows apart.
 */
@Composable
internal fun MoveBackIcon(action: VideoAction) = Icon(Icons.Outlined.KeyboardArrowUp, "Anticipa «${action.title}»")

@Composable
internal fun MoveForwardIcon(action: VideoAction) = Icon(Icons.Outlined.KeyboardArrowDown, "Posticipa «${action.title}»")

/** In the sequence every action is already chosen, so the toggle removes it. */
@Composable
internal fun ToggleIcon(action: VideoAction) = Icon(Icons.Outlined.RemoveCircleOutline, "Rimuovi «${action.title}»")
