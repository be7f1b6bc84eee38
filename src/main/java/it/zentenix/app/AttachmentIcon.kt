/*
 * Draws a 16dp outlined icon for one attachment, choosing the waveform glyph for audio and the
 * image glyph otherwise.
 */
package it.zentenix.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.zentenix.core.Attachment

class AttachmentIcon(
    private val attachment: Attachment
) {
    @Composable
    operator fun invoke() {
        Icon(
            if (attachment.kind == Attachment.Kind.AUDIO) {
                Icons.Outlined.GraphicEq
            } else {
                Icons.Outlined.Image
            },
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }
}
