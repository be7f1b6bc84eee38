/*
 * Builds the chat page from UiState. A lazily laid out column holds a caption, the filtered and
 * time-ordered turns, one item for the request still streaming or cut short, the busy status and
 * the notice, with the composer fixed below it. Every button and field only reads UiState and
 * calls into AssistantViewModel, so the view model owns all conversation state. The only state
 * kept here is whether the drawer menu is open. The list scrolls itself whenever the number of
 * visible turns or the pending question changes.
 */
package it.zentenix.app

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.zentenix.core.Turn

/**
 * The conversation: the open drawer's turns, or only the new topic's ones, then the request in
 * progress, and the composer at the bottom.
 */
@Composable
fun ChatScreen(state: UiState, vm: AssistantViewModel) {
    // openDrawer empties seenTurnIds, newTopic fills it with every turn that existed before.
    val turns = state.turns
        .filter { it.id !in state.seenTurnIds && (state.selectedDrawer == null || it.drawerId == state.selectedDrawer) }
        .sortedBy { it.createdAt }
    // Null when no drawer is selected or when the selected id matches none of state.drawers; the
    // caption then falls back to the new-topic or generic label.
    val drawerName = state.drawers.firstOrNull { it.id == state.selectedDrawer }?.name
    val list = rememberLazyListState()
    // Shows the latest turn, then the question in progress, when either arrives.
    LaunchedEffect(turns.size, state.pendingQuestion) { list.scrollToItem(turns.size + 1) }
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the list all the height the composer leaves, so the composer stays
        // pinned at the bottom and only the list scrolls.
        LazyColumn(
            state = list,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Item 0 is always this caption, so turns occupy indices 1 to turns.size and the
            // scroll target turns.size + 1 is the first item after them. With 3 turns it is index
            // 4, which is the request in progress when one is shown. A known drawer name wins over
            // the new-topic label.
            item { SectionLabel(drawerName?.uppercase() ?: if (state.newTopicPending) "NUOVO ARGOMENTO" else "CONVERSAZIONE") }
            // Turn ids must be unique here because lazy list keys must be; the key keeps each
            // row's identity when the filter or the order changes.
            items(turns, key = Turn::id) { turn ->
                Column {
                    Question(turn.user)
                    AssistantMarkdown(turn.answer, Modifier.padding(top = 12.dp))
                    // Failures raised by the sources go to vm.notice and so surface in the notice
                    // item at the end of the list.
                    WebSources(turn.web, turn.createdAt, onError = vm::notice)
                }
            }
            // One item covers both a live stream and an interrupted one that left text behind.
            // Each of its parts appears only when non-blank, so the item can be empty at the start
            // of a stream.
            if (state.streaming || state.hasPartial) {
                item {
                    Column {
                        if (state.pendingQuestion.isNotBlank()) Question(state.pendingQuestion)
                        if (state.partialAnswer.isNotBlank()) AssistantMarkdown(state.partialAnswer, Modifier.padding(top = 12.dp))
                        if (state.hasPartial) Text("Risposta interrotta: il testo ricevuto resta qui.", color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The status line shows only while busy, and a blank status shows nothing even then.
            if (state.busy && state.status.isNotBlank()) {
                item { Text(state.status, color = cyan, style = MaterialTheme.typography.bodySmall) }
            }
            // This item is always present, even when Notice draws nothing for a null message.
            item { Notice(state.notice, vm) }
        }
        Composer(state, vm)
    }
}

@Composable
private fun Question(text: String) {
    // The full-width box with CenterEnd pushes the question bubble to the end side.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        Surface(shape = RoundedCornerShape(18.dp), color = raised, border = BorderStroke(1.dp, border)) {
            Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(14.dp))
        }
    }
}

@Composable
private fun Composer(state: UiState, vm: AssistantViewModel) {
    // A null uri means the picker was closed without a choice, and nothing reaches the view model;
    // the document launcher below does the same.
    val photo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> uri?.let(vm::photo) }
    val document = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(vm::document) }
    // Already granted permissions come back as granted without asking again.
    val microphone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startRecording() else vm.notice("Serve il permesso del microfono per registrare.")
    }
    // Menu visibility is local, not part of UiState, and starts closed again whenever the composer
    // leaves composition.
    var choosing by remember { mutableStateOf(false) }
    Surface(color = panel, border = BorderStroke(1.dp, border), shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)) {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip appears only while the view model holds an attachment; its close button
            // asks the view model to drop it.
            state.attachment?.let { attachment ->
                Surface(shape = RoundedCornerShape(12.dp), color = tealPanel, border = BorderStroke(1.dp, border)) {
                    Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AttachmentIcon(attachment)()
                        Text(attachment.label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 8.dp))
                        IconButton(onClick = vm::removeAttachment) { Icon(Icons.Outlined.Close, "Rimuovi allegato", tint = muted) }
                    }
                }
            }
            // The field shows state.draft only, so each keystroke passes through DraftAction to
            // the view model and appears once the new state comes back.
            OutlinedTextField(
                value = state.draft,
                onValueChange = DraftAction(vm)::invoke,
                placeholder = { Text("Scrivi un messaggio…") },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 6,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The drawer for the next request: "Automatico" lets the assistant choose.
                Box {
                    // Disabled while busy, so the drawer cannot change during a request.
                    TextButton(onClick = { choosing = true }, enabled = !state.busy) {
                        Icon(Icons.Outlined.Inventory2, contentDescription = null)
                        Text(state.drawers.firstOrNull { it.id == state.selectedDrawer }?.name ?: "Automatico", modifier = Modifier.padding(start = 6.dp), maxLines = 1)
                    }
                    DropdownMenu(expanded = choosing, onDismissRequest = { choosing = false }) {
                        // select(null) is the automatic choice. Each item closes the menu itself,
                        // since onDismissRequest fires only for dismissals such as a tap outside
                        // the menu.
                        DropdownMenuItem(text = { Text("Automatico") }, onClick = { vm.select(null); choosing = false })
                        state.drawers.forEach { drawer ->
                            DropdownMenuItem(text = { Text(drawer.name) }, onClick = { vm.select(drawer.id); choosing = false })
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // ImageOnly restricts the system picker to images.
                IconButton(onClick = { photo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = !state.busy) {
                    Icon(Icons.Outlined.Image, "Allega foto", tint = cyan)
                }
                // Only text MIME types are offered; the chosen uri goes to vm.document.
                IconButton(onClick = { document.launch(arrayOf("text/*")) }, enabled = !state.busy) {
                    Icon(Icons.Outlined.Description, "Allega documento", tint = cyan)
                }
                // Unlike the other buttons, this one stays enabled while busy. While recording it
                // stops the recording; otherwise it requests RECORD_AUDIO, and recording starts
                // only from the granted callback.
                IconButton(onClick = { if (state.recording) StopRecordingAction(vm)() else microphone.launch(Manifest.permission.RECORD_AUDIO) }) {
                    RecordIcon(state)()
                }
                // While busy, Send is replaced by Cancel, so a second request cannot start until
                // the first ends.
                if (state.busy) {
                    IconButton(onClick = vm::cancel) { Icon(Icons.Outlined.Close, "Annulla", tint = alert) }
                } else {
                    // Disabled while recording is on, so nothing is sent during a recording.
                    IconButton(onClick = { SendAction(vm)() }, enabled = !state.recording) {
                        Icon(Icons.AutoMirrored.Outlined.Send, "Invia", tint = cyan)
                    }
                }
            }
        }
    }
}

/** The view model's notice, until it is dismissed. */
@Composable
fun Notice(message: String?, vm: AssistantViewModel) {
    // Nothing is drawn for a null message, which is also the state that vm.notice(null) restores.
    if (message == null) return
    Surface(shape = RoundedCornerShape(14.dp), color = raised, border = BorderStroke(1.dp, border), modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            IconButton(onClick = { vm.notice(null) }) { Icon(Icons.Outlined.Close, "Chiudi avviso", tint = muted) }
        }
    }
}
