/*
 * Renders one generated image as a card with a clickable preview, the prompt, a date and cost
 * line, and a row of save, share and delete actions. StudioImageCard draws the rounded panel and
 * invokes StudioImageCardContent, which holds every input as a field and lays out the body. Only
 * sharing acts directly, by launching a chooser. The other actions write into caller-owned
 * MutableState values: viewing receives the image id, and selected is passed on to requestExport.
 * delete receives the whole image. Save, share and delete are disabled while uiState.busy is true,
 * but the fullscreen actions stay enabled.
 */
package it.zentenix.app

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * All card inputs are captured as constructor fields so that invoke() can read them. The three
 * MutableState fields are owned by the caller and are how the card reports fullscreen, export and
 * delete requests.
 */
private class StudioImageCardContent(
    private val image: StudioImage,
    private val viewing: MutableState<String?>,
    private val selected: MutableState<String?>,
    private val export: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val vm: AssistantViewModel,
    private val uiState: UiState,
    private val context: Context,
    private val delete: MutableState<StudioImage?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                StudioPreview(
                    image.file,
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 220.dp, max = 380.dp)
                        .clickable(
                            onClickLabel = "Apri a schermo intero",
                            onClick = remember(viewing, image) {
                                {
                                    // Only the id is stored, not the image, so whoever observes
                                    // viewing must look the image up itself.
                                    viewing.value = image.id
                                }
                            },
                        ),
                    description = "Immagine generata",
                )
                // The same fullscreen action as tapping the preview, overlaid at the bottom-end
                // corner of the image.
                FilledTonalIconButton(
                    onClick = remember(viewing, image) {
                        {
                            viewing.value = image.id
                        }
                    },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp),
                ) { Icon(Icons.Default.Fullscreen, "Schermo intero") }
            }
            Text(image.prompt, style = MaterialTheme.typography.bodyMedium)
            // Short date and time in the device's default locale. image.created is passed to
            // Date(long), so it is read as epoch milliseconds.
            val date =
                DateFormat
                    .getDateTimeInstance(
                        DateFormat.SHORT,
                        DateFormat.SHORT,
                    ).format(Date(image.created))
            // The cost is formatted with Locale.US so the decimal separator is always a dot, e.g.
            // 0.04 becomes " · 0.040 USD". A null cost gives an empty string, so the line then
            // shows only the date.
            val cost = image.costUsd?.let { " · ${"%.3f".format(Locale.US, it)} USD" }.orEmpty()
            Text(
                "$date$cost",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The export receives the image's mime type and a file name built from its file
                // extension, e.g. an image stored as .png gives "zentenix-immagine.png", together
                // with the launcher and the shared selected state.
                TextButton(
                    onClick = remember(selected, image, this, export, vm) {
                        {
                            requestExport(
                                image.mime,
                                selected,
                                image,
                                "Immagine selezionata per l'esportazione.",
                                "zentenix-immagine.${image.file.extension}",
                                export,
                                vm,
                            )
                        }
                    },
                    enabled = !uiState.busy,
                ) {
                    Icon(Icons.Default.FileDownload, null)
                    Text("Salva su dispositivo", Modifier.padding(start = 6.dp))
                }
                IconButton(
                    onClick = remember(this, context, image, vm) {
                        {
                            // The authority is the package name plus ".files". It must match a
                            // FileProvider declared under that authority whose paths cover
                            // image.file, or getUriForFile throws IllegalArgumentException.
                            val uri =
                                FileProvider.getUriForFile(
                                    context,
                                    "${context.packageName}.files",
                                    image.file,
                                )
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).apply {
                                        type = image.mime
                                        putExtra(Intent.EXTRA_STREAM, uri)
                                        // Without this read grant, the receiving app could not
                                        // open the content URI it is handed.
                                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    },
                                    "Condividi immagine",
                                ),
                            )
                            // The notice is posted as soon as the chooser starts, not after the
                            // user picks a target.
                            vm.notice("Condivisione aperta.")
                        }
                    },
                    enabled = !uiState.busy,
                ) { Icon(Icons.Default.Share, "Condividi") }
                // The weighted spacer takes the remaining width, pushing the delete button to the
                // far end of the row.
                Spacer(Modifier.weight(1f))
                IconButton(
                    onClick = remember(image) {
                        {
                            // This only records the pending deletion; the card itself removes
                            // nothing.
                            delete.value = image
                        }
                    },
                    enabled = !uiState.busy,
                ) { Icon(Icons.Default.Delete, "Elimina") }
            }
        }
    }
}

/** One gallery entry: the card body on a panel. */
@Composable
fun StudioImageCard(
    image: StudioImage,
    viewing: MutableState<String?>,
    selected: MutableState<String?>,
    export: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vm: AssistantViewModel,
    uiState: UiState,
    context: Context,
    delete: MutableState<StudioImage?>,
) = Surface(shape = RoundedCornerShape(16.dp), color = panel) {
    // The trailing () invokes the newly built content object inside the Surface, and a fresh
    // instance is created each time this block recomposes.
    StudioImageCardContent(image, viewing, selected, export, vm, uiState, context, delete)()
}
