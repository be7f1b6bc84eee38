/*
 * Renders section 05 of the video studio. StudioPromptRow packs its arguments into
 * VideoStudioItemContent and draws Content in the lazy item scope. Content stacks engine chips,
 * engine text, HeyGen audio controls, a credit panel, notices and errors, then exactly one action
 * chosen from the current UiState. User actions go to the view model, while the prompt-dialog flag
 * and the video marked for deletion are written into the MutableState holders passed in from the
 * caller.
 */
package it.zentenix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import it.zentenix.core.VideoEditor
import it.zentenix.core.VideoModel

/** Section 05 of the video studio: engine, voice, credit and the start or recovery action. */
@Composable
internal fun LazyItemScope.StudioPromptRow(
    editor: VideoEditor,
    state: UiState,
    vm: AssistantViewModel,
    editable: Boolean,
    editorValidation: String?,
    recoverableVideo: StudioVideo?,
    onSettings: () -> Unit,
    hasCredits: Boolean,
    requiredCredits: Int,
    now: MutableLongState,
    showPrompt: MutableState<Boolean>,
    deleteId: MutableState<StudioVideo?>,
) = with(
    VideoStudioItemContent(editor, state, vm, editable, editorValidation, recoverableVideo, onSettings, hasCredits, requiredCredits, now, showPrompt, deleteId),
) { Content() }

/**
 * Keeps the row's inputs as private fields under their own names (editable as canEdit,
 * editorValidation as editorProblem, recoverableVideo as pending, hasCredits as enoughSeconds,
 * requiredCredits as requiredSeconds, now as clock, deleteId as delete). The only state Content
 * writes itself is showPrompt and delete.
 */
private class VideoStudioItemContent(
    private val editor: VideoEditor,
    private val state: UiState,
    private val vm: AssistantViewModel,
    private val canEdit: Boolean,
    private val editorProblem: String?,
    private val pending: StudioVideo?,
    private val onSettings: () -> Unit,
    private val enoughSeconds: Boolean,
    private val requiredSeconds: Int,
    private val clock: MutableLongState,
    private val showPrompt: MutableState<Boolean>,
    private val delete: MutableState<StudioVideo?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionLabel("05 / PRONTO PER IL CIAK")
            // Draws one chip per entry of VideoModel.available, highlighted by equality with
            // state.videoModel. A click only calls vm.selectVideoModel, so the highlight moves
            // once the view model updates state. Every chip is disabled while canEdit is false.
            VideoModel.available.forEach { model ->
                FilterChip(
                    selected = state.videoModel == model,
                    onClick = { vm.selectVideoModel(model) },
                    label = { ChipLabel(model) },
                    enabled = canEdit,
                )
            }
            // The duration comes from editor.maxSeconds, not from the model. The audio label
            // checks only for HEYGEN, so every other engine is described as silent.
            Text("${editor.maxSeconds} secondi · ${state.videoModel.resolution} · ${if (state.videoModel == VideoModel.HEYGEN) "con voce" else "senza audio"}", style = MaterialTheme.typography.titleSmall)
            Text(
                if (state.videoModel == VideoModel.HEYGEN) "HeyGen anima il ritratto con voce, espressioni e gesti. La miniatura, gli oggetti e il cambio di ambiente sono richieste creative: il modello potrebbe mantenere la foto originale. Per questo motore è preferibile una foto frontale con il volto ben visibile."
                else "Usa la foto come riferimento e crea la scena in verticale.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            // The audio controls and the note on fitting the recording appear only for HEYGEN, the
            // same engine for which the start button below requires state.videoAudio.
            if (state.videoModel == VideoModel.HEYGEN) {
                VideoAudioControls(state, vm, canEdit)
                Text(
                    "La registrazione viene adattata a ${editor.maxSeconds} s: aggiungiamo silenzio in coda se è breve, tagliamo l’eccesso se riduci la durata. La voce resta nel video. Il provider può variare leggermente la durata; salviamo al massimo il tempo scelto.",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // VideoCredit receives the shared clock state together with the required amount and
            // whether the balance covers it.
            Surface(shape = RoundedCornerShape(14.dp), color = tealPanel) {
                VideoCredit(requiredSeconds, enoughSeconds, state, clock)
            }
            Text("La generazione usa anche il credito della tua chiave API. La preparazione può richiedere alcuni minuti.", color = muted, style = MaterialTheme.typography.bodySmall)
            // This is the only place that sets the prompt flag to true. The button is disabled
            // whenever editorProblem is non-null, which is the same condition that blocks
            // starting.
            TextButton(onClick = { showPrompt.value = true }, enabled = editorProblem == null) { Text("Indicazioni creative opzionali") }
            editorProblem?.let { Text(it, color = alert, style = MaterialTheme.typography.bodySmall) }
            state.videoError?.let { Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) { VideoError(vm, it) } }
            Notice(state.notice, vm)
            // Branches are tested in order and only the first match renders: work in progress,
            // then a pending video, then a blank API key, then the start button. For example, if
            // videoWorking is true and a pending video exists, the progress bar and status show
            // instead of the Recupera button.
            when {
                state.videoWorking -> {
                    LinearProgressIndicator(Modifier.fillMaxWidth()); Text(state.videoStatus, style = MaterialTheme.typography.bodyMedium)
                    // Offers recovery during work only when the pending video already has a jobId.
                    if (pending?.jobId != null) TextButton(onClick = { videoJobAction(vm) }) { Text("Recupera risultato") }
                }
                pending != null -> {
                    Text("Un mini video è già stato richiesto con ${pending.model.title}. Recuperalo senza avviare un’altra generazione.", style = MaterialTheme.typography.bodyMedium)
                    // Both pending-video actions are disabled while state.busy is true, so
                    // recovery and cancellation cannot be triggered during another operation.
                    Button(onClick = { retryVideoAction(vm) }, modifier = Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Recupera") }
                    // Only stores the pending video in delete; no deletion happens in this code.
                    TextButton(onClick = { delete.value = pending }, enabled = !state.busy) { Text("Annulla e cancella") }
                }
                // A key that is empty or only whitespace replaces the start button with a shortcut
                // to settings.
                state.config.apiKey.isBlank() -> OutlinedButton(onClick = onSettings, modifier = Modifier.fillMaxWidth()) { Text("Inserisci la chiave API") }
                else -> {
                    // HeyGen additionally needs a recorded audio track
                    val enabled = canEdit && state.videoReference != null && enoughSeconds && editorProblem == null && (state.videoModel != VideoModel.HEYGEN || state.videoAudio != null)
                    // The button stays visible but disabled whenever any part of enabled fails.
                    // For example, a non-HeyGen engine with a reference and enough balance is
                    // still blocked while editorProblem is set.
                    Button(onClick = { startVideoAction(vm) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = RoundedCornerShape(16.dp)) {
                        StartLabel(enoughSeconds, requiredSeconds)
                    }
                }
            }
            // This text is shown under every branch, whatever action is currently displayed.
            Text("Il saldo è condiviso tra i motori su questo dispositivo. Cancellare video o riavviare l’app non restituisce secondi. Un invio dall’esito incerto resta conteggiato.", color = muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}
