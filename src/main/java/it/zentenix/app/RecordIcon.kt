/*
 * Draws the record button glyph, switching the icon, spoken label and tint together from the
 * single recording flag in the given state.
 */
package it.zentenix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class RecordIcon(
    private val state: UiState
) {
    @Composable
    operator fun invoke() {
        Icon(
            if (state.recording) Icons.Outlined.StopCircle else Icons.Outlined.Mic,
            contentDescription = if (state.recording) "Ferma registrazione" else "Registra audio",
            tint = if (state.recording) alert else cyan
        )
    }
}
