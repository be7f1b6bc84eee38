/*
 * Draws the assistant's home screen as a scrolling column from one UiState snapshot and four
 * callbacks. It only reads state and never changes it; every tap is handed to the caller's
 * lambdas. AssistantHome decides which action cards appear and whether they can be tapped.
 * HomeAction draws each card, with colours that depend on its primary and enabled flags. A footer
 * shows counts of drawers and memories.
 */
package it.zentenix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Stateless screen: on each recomposition the visible cards, their texts and the settings button
 * are recomputed from the current UiState alone.
 */
@Composable
fun AssistantHome(
    state: UiState,
    onNewTopic: () -> Unit,
    onResume: () -> Unit,
    onDrawers: () -> Unit,
    onSettings: () -> Unit,
) {
    // Padding comes after verticalScroll, so it pads the scrolled content while the scroll area
    // fills the whole screen; rememberScrollState keeps the scroll position across recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionLabel("IL TUO ASSISTENTE")
        Text(
            "Da dove\ncominciamo?",
            style = MaterialTheme.typography.displaySmall,
        )
        Text(
            "Scegli cosa vuoi fare. Al contesto penso io.",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(4.dp))
        // This is the only card that state.busy disables; the resume and drawer cards stay
        // tappable while busy.
        HomeAction(
            title = "Nuovo Argomento",
            description = "Scrivi, registra un audio o allega una foto.",
            icon = Icons.Outlined.Add,
            enabled = !state.busy,
            primary = true,
            onClick = onNewTopic,
        )
        // Offer to resume only when there is a conversation, a draft or an answer in progress
        val canResume = state.turns.isNotEmpty() ||
            state.draft.isNotBlank() ||
            state.attachment != null ||
            state.answerInFlight ||
            state.partialAnswer.isNotBlank()
        if (canResume) {
            // While an answer is in flight, both the title and the description switch, and the
            // description shows the live state.status text instead of the fixed hint.
            HomeAction(
                title = if (state.answerInFlight) "Risposta in corso" else "Riprendi conversazione",
                description = if (state.answerInFlight) state.status else "Ritrova la chat e la bozza lasciate aperte.",
                icon = Icons.Outlined.Forum,
                enabled = true,
                primary = false,
                onClick = onResume,
            )
        }
        HomeAction(
            title = "Apri un cassetto",
            description = "Riparti da un argomento e dai suoi ricordi.",
            icon = Icons.Outlined.Inventory2,
            enabled = true,
            primary = false,
            onClick = onDrawers,
        )
        // The settings shortcut appears only when the key is empty or whitespace-only; a non-blank
        // key hides it without any check that the key is valid.
        if (state.config.apiKey.isBlank()) {
            OutlinedButton(
                onClick = onSettings,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Aggiungi la chiave AI nelle Impostazioni") }
        }
        // Shows the raw list sizes, so empty lists give "0 cassetti · 0 ricordi".
        Text(
            "${state.drawers.size} cassetti · ${state.memories.size} ricordi",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )
    }
}

@Composable
private fun HomeAction(
    title: String,
    description: String,
    icon: ImageVector,
    enabled: Boolean,
    primary: Boolean,
    onClick: () -> Unit,
) {
    // Passing onClick to Surface makes the whole card the touch target, and enabled = false blocks
    // taps there. heightIn keeps each card at least 106 dp tall even when the description is
    // short.
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 106.dp),
        shape = RoundedCornerShape(20.dp),
        color = if (primary) tealPanel else panel,
        border = BorderStroke(
            1.dp,
            if (primary && enabled) cyan.copy(alpha = 0.65f) else border,
        ),
    ) {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both icons have a null content description, so accessibility services read only the
            // title and description texts.
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = if (enabled) cyan else muted,
            )
            // weight(1f) gives the text column all width left between the two fixed-size icons,
            // which keeps the arrow at the card's right edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleLarge,
                    color = if (enabled) MaterialTheme.colorScheme.onSurface else muted,
                )
                Text(
                    description,
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The arrow is always tinted muted, whatever the enabled state; only the leading icon
            // and the title change with it.
            Icon(
                Icons.Outlined.NorthEast,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = muted,
            )
        }
    }
}
