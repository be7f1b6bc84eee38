/*
 * Compose controls for three steps of a video request: choosing an environment, choosing actions,
 * and setting duration and order. None of them keeps its own copy of the request. They read the
 * VideoEditor they are given and send every change out, either as a new copy through onEdit, as an
 * action through onToggle, or through AssistantViewModel calls. The screen changes only once the
 * caller passes the updated editor back in. Selection, counts, the minimum duration and the
 * timeline are all read from that editor on each recomposition.
 */
package it.zentenix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsRun
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BackHand
import androidx.compose.material.icons.outlined.BeachAccess
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Forest
import androidx.compose.material.icons.outlined.LocalCafe
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.SentimentSatisfied
import androidx.compose.material.icons.outlined.TheaterComedy
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import it.zentenix.core.VideoAction
import it.zentenix.core.VideoActionCategory
import it.zentenix.core.VideoEditor
import it.zentenix.core.VideoEnvironment
import kotlin.math.roundToInt

/**
 * Shows the environments as a grid of selectable cards. Which card is selected comes only from
 * editor.environment. Tapping a card sends onEdit a copy of the editor with that environment, so
 * the highlight moves only after the caller stores that copy.
 */
@Composable
internal fun VideoEnvironmentPicker(editor: VideoEditor, enabled: Boolean, onEdit: (VideoEditor) -> Unit) =
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    SectionLabel("02 / IL TUO PICCOLO SET")
    Text("Scegli l’atmosfera", style = MaterialTheme.typography.headlineSmall)
    // The icon when below lists six environments with no else branch, so the grid has three rows
    // of two cards. Each card takes weight 1f, so both cards in a row get equal width.
    VideoEnvironment.entries.chunked(2).forEach { row ->
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        row.forEach { environment ->
          val selected = editor.environment == environment
          // The cards use radio-button semantics, so accessibility services treat them as one
          // exclusive choice. When enabled is false, tapping a card does nothing.
          Surface(
            modifier = Modifier.weight(1f).selectable(selected, enabled, Role.RadioButton) { onEdit(editor.copy(environment = environment)) },
            shape = RoundedCornerShape(18.dp),
            color = if (selected) tealPanel else panel,
            border = BorderStroke(1.dp, if (selected) cyan else border),
          ) {
            Column(Modifier.padding(14.dp).heightIn(min = 94.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
              Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Icon(
                  when (environment) {
                    VideoEnvironment.WINDOW -> Icons.Outlined.WbSunny
                    VideoEnvironment.DESK -> Icons.Outlined.Edit
                    VideoEnvironment.FOREST -> Icons.Outlined.Forest
                    VideoEnvironment.BEACH -> Icons.Outlined.BeachAccess
                    VideoEnvironment.CAFE -> Icons.Outlined.LocalCafe
                    VideoEnvironment.SPACE -> Icons.Outlined.RocketLaunch
                  },
                  null,
                  Modifier.size(24.dp),
                  tint = if (selected) cyan else muted,
                )
                // The check mark appears only on the selected card. Top alignment keeps it in the
                // corner opposite the environment icon.
                if (selected) Icon(Icons.Outlined.CheckCircle, null, Modifier.size(18.dp), tint = cyan)
              }
              Text(environment.title, style = MaterialTheme.typography.titleMedium)
              Text(environment.subtitle, style = MaterialTheme.typography.bodySmall, color = muted)
            }
          }
        }
      }
    }
  }

/**
 * Lists actions under a search field and a row of filter chips. Toggling an action is left to
 * onToggle, and selection is read back from editor.actions.
 */
@Composable
internal fun VideoActionPicker(
  editor: VideoEditor,
  enabled: Boolean,
  onToggle: (VideoAction) -> Unit,
) = run {
  // The filter is a plain string compared against category.name, plus the extra value "SELECTED".
  // The default matches the EMOTIONS category. rememberSaveable keeps both the filter and the
  // query across configuration changes.
  var categoryFilter by rememberSaveable { mutableStateOf("EMOTIONS") }
  var query by rememberSaveable { mutableStateOf("") }
  // A non-blank query overrides the chips and searches titles in every category. The query is
  // trimmed and matched ignoring case, so typing "  ab " matches any title that contains "ab". A
  // query of only spaces counts as blank, so the chip filter applies.
  val visible = VideoAction.entries.filter { action ->
    when {
      query.isNotBlank() -> action.title.contains(query.trim(), ignoreCase = true)
      // The "SELECTED" view keeps the enum order of the actions, not the order of the user's
      // sequence.
      categoryFilter == "SELECTED" -> action in editor.actions
      else -> action.category.name == categoryFilter
    }
  }
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    SectionLabel("03 / COSA SUCCEDE")
    Text("Dai vita alla scena", style = MaterialTheme.typography.headlineSmall)
    Text("${VideoAction.entries.size} possibilità per il tuo piccolo protagonista. Ogni azione aggiunge il tempo indicato; puoi combinarle e riordinarle.", style = MaterialTheme.typography.bodySmall, color = muted)
    OutlinedTextField(
      value = query,
      onValueChange = { query = it },
      modifier = Modifier.fillMaxWidth(),
      enabled = enabled,
      label = { SearchFieldLabel() },
      leadingIcon = { SearchFieldIcon() },
      trailingIcon = { if (query.isNotEmpty()) IconButton(onClick = { query = "" }) { ClearSearchIcon() } },
      singleLine = true,
    )
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      // A chip shows as active only while the query is blank, because a query hides its filter.
      // Tapping any chip clears the query so that the chosen filter takes effect at once.
      FilterChip(categoryFilter == "SELECTED" && query.isBlank(), onClick = { categoryFilter = "SELECTED"; query = "" }, label = { Text("Scelte (${editor.actions.size})") }, enabled = enabled)
      VideoActionCategory.entries.forEach { category ->
        FilterChip(categoryFilter == category.name && query.isBlank(), onClick = { categoryFilter = category.name; query = "" }, label = { Text(category.title) }, enabled = enabled)
      }
    }
    // Uses the singular label when exactly one action is chosen. The minimum in seconds comes from
    // the editor.
    Text("${editor.actions.size} ${if (editor.actions.size == 1) "azione scelta" else "azioni scelte"} · almeno ${editor.minimumSeconds} s", style = MaterialTheme.typography.labelMedium, color = cyan)
    // The empty message tells the two cases apart. A blank query means the "SELECTED" view has
    // nothing in it; otherwise the search found no match.
    if (visible.isEmpty()) Text(if (query.isBlank()) "Nessuna azione selezionata. Esplora le categorie per iniziare." else "Nessuna azione trovata. Prova un’altra parola.", style = MaterialTheme.typography.bodySmall, color = muted)
    // The chip's selected state is re-read from editor.actions on every recomposition, so the
    // toggle shows only once the caller has updated the editor.
    visible.forEach { action ->
      val selected = action in editor.actions
      FilterChip(
        selected,
        onClick = { onToggle(action) },
        label = {
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(action.title, Modifier.weight(1f))
            Text("${action.seconds} s", color = muted)
          }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled,
        leadingIcon = {
          Icon(
            when (action.category) {
              VideoActionCategory.EMOTIONS -> Icons.Outlined.SentimentSatisfied
              VideoActionCategory.GESTURES -> Icons.Outlined.BackHand
              VideoActionCategory.MOVEMENT -> Icons.AutoMirrored.Outlined.DirectionsRun
              VideoActionCategory.OBJECTS -> Icons.Outlined.CardGiftcard
              VideoActionCategory.GAGS -> Icons.Outlined.TheaterComedy
              VideoActionCategory.MAGIC -> Icons.Outlined.AutoAwesome
            },
            null,
            Modifier.size(20.dp),
          )
        },
      )
    }
  }
}

/**
 * Edits the maximum duration and the order of the chosen actions. All changes go through the view
 * model, and both the editor and the model limits are read from state.
 */
@Composable
internal fun VideoTimingEditor(state: UiState, vm: AssistantViewModel, enabled: Boolean) {
  val editor = state.videoEditor
  val model = state.videoModel
  Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    SectionLabel("04 / RITMO E DURATA")
    Row(verticalAlignment = Alignment.Bottom) {
      Text("Durata massima", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
      Text("${editor.maxSeconds} s", style = MaterialTheme.typography.headlineMedium, color = cyan)
    }
    // The slider runs from 4 to the model's maximum. steps counts the stops between the two ends,
    // so max−5 gives one stop per whole second. For a maximum of 10, that is 5 inner stops plus 2
    // ends, which makes 7 positions for 4..10. roundToInt snaps to the nearest second, and
    // editVideo is called on every drag update.
    Slider(
      value = editor.maxSeconds.toFloat(),
      onValueChange = { vm.editVideo(editor.copy(maxSeconds = it.roundToInt())) },
      valueRange = 4f..model.maxSeconds.toFloat(),
      steps = model.maxSeconds - 5,
      enabled = enabled,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
      Text("4 s", style = MaterialTheme.typography.labelSmall, color = muted)
      Text("${model.maxSeconds} s · ${model.title}", style = MaterialTheme.typography.labelSmall, color = muted)
    }
    // Warns when the chosen maximum is shorter than the chosen actions need. The message depends
    // on whether even the model's own limit is too short.
    if (editor.maxSeconds < editor.minimumSeconds) {
      Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.errorContainer) {
        Column(Modifier.padding(14.dp)) {
          Text(
            if (editor.minimumSeconds > model.maxSeconds) {
              "La sequenza richiede ${editor.minimumSeconds} s e supera i ${model.maxSeconds} s di ${model.title}. Rimuovi alcune azioni dalla sequenza qui sotto."
            } else {
              "La sequenza richiede almeno ${editor.minimumSeconds} secondi. Il massimo scelto è ${editor.maxSeconds} s."
            },
            style = MaterialTheme.typography.bodyMedium,
          )
          // Offers the quick fix only when the minimum fits within the model's limit. For example,
          // with a minimum of 9, a maximum of 6 and a model limit of 10, the button raises the
          // maximum to 9. With a minimum of 12, no button appears, and the user must remove
          // actions instead.
          if (editor.minimumSeconds <= model.maxSeconds) {
            TextButton(onClick = { vm.editVideo(editor.copy(maxSeconds = editor.minimumSeconds)) }, enabled = enabled) {
              MinimumSecondsLabel(editor)
            }
          }
        }
      }
    }
    Text("LA TUA SEQUENZA", style = MaterialTheme.typography.labelSmall, color = muted)
    if (editor.actions.isEmpty()) Text("Aggiungi un’azione per comporre il video.", color = muted)
    // The timeline is computed once per composition and read by position, so entry i is shown for
    // action i.
    val timeline = editor.timeline()
    editor.actions.forEachIndexed { index, action ->
      Surface(shape = RoundedCornerShape(14.dp), color = panel, border = BorderStroke(1.dp, border)) {
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
          // Numbers the entries from 1 with two digits, so index 0 shows as "01".
          Text((index + 1).toString().padStart(2, '0'), Modifier.width(32.dp), color = cyan, style = MaterialTheme.typography.titleMedium)
          Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
            Text(action.title, style = MaterialTheme.typography.titleSmall)
            // If the timeline has no entry at this position, the row falls back to the action's
            // suggested seconds instead of a from–until range.
            val beat = timeline.getOrNull(index)
            Text(if (beat == null) "${action.seconds} s suggeriti" else "${beat.from}–${beat.until} s", style = MaterialTheme.typography.bodySmall, color = muted)
          }
          // The move buttons shift the action by −1 or +1. They are disabled at the first and last
          // positions, so a move never goes past either end.
          IconButton(onClick = { vm.moveVideoAction(action, -1) }, enabled = enabled && index > 0) { MoveBackIcon(action) }
          IconButton(onClick = { vm.moveVideoAction(action, 1) }, enabled = enabled && index < editor.actions.lastIndex) { MoveForwardIcon(action) }
          // The action in this row is already chosen, so toggling it removes it from the sequence.
          IconButton(onClick = { vm.toggleVideoAction(action) }, enabled = enabled) { ToggleIcon(action) }
        }
      }
    }
    Text("Le azioni seguono questo ordine. Il tempo in più rende i gesti più distesi; i tempi indicati guidano l’AI.", style = MaterialTheme.typography.bodySmall, color = muted)
  }
}
