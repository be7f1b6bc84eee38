/*
 * Supplies the image studio's building blocks: texts and small composables that read UiState and
 * pass edits and removals to AssistantViewModel, plus two helpers. loadBitmap turns stored files
 * or reference attachments into bitmaps small enough to draw. requestExport starts saving one
 * image through the system's create-document picker. The MutableState passed to requestExport is
 * shared with the launcher that receives the result, so the chosen image id must be written before
 * the picker opens.
 */
package it.zentenix.app

import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.zentenix.core.Attachment
import java.io.File

/** Texts of the image studio's fixed buttons. */
enum class Label(private val text: String) {
    Gallery("Galleria"),
    Camera("Fotocamera"),
    Settings("Aggiungi la chiave AI nelle Impostazioni"),
    Cancel("Annulla");

    /**
     * Returns the Italian caption given to each constant.
     */
    fun get(): String = text
}

@Composable
fun ImageStudioHeader() {
    Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionLabel("STUDIO IMMAGINI")
        Text("Dai forma\na un’idea", style = MaterialTheme.typography.displaySmall)
        Text("Descrivi l’immagine e, se vuoi, aggiungi una foto di riferimento.", color = muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The prompt's caption with its length against the 4000 characters the generator accepts. */
@Composable
fun PromptSection(state: UiState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel("DESCRIZIONE")
        Spacer(Modifier.weight(1f))
        // Shows the prompt's length in UTF-16 characters, as String.length counts them, against
        // the fixed 4000; this caption does not limit the text.
        Text("${state.imagePrompt.length} / 4000", color = muted, style = MaterialTheme.typography.labelSmall)
    }
}

/** The prompt field; it stays fixed while an image is being generated. */
@Composable
fun ControlsSection(state: UiState, vm: AssistantViewModel) {
    // While imageGenerating is true the field is disabled, so the prompt cannot be edited until
    // generation ends.
    OutlinedTextField(
        value = state.imagePrompt,
        onValueChange = vm::imagePrompt,
        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
        enabled = !state.imageGenerating,
        placeholder = { Text("Un faro sulla scogliera al tramonto, acquerello…") },
    )
}

/** The latest notice and the day's allowance. */
@Composable
fun StatusFooter(state: UiState) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        state.notice?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // The 25 is fixed text; used and remaining come from imageAllowance and are shown as they
        // are.
        Text(
            "Oggi: ${state.imageAllowance.used} di 25 immagini usate · ${state.imageAllowance.remaining} disponibili",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun EmptyImagesPlaceholder() {
    Text(
        "Nessuna immagine per ora. Quelle che crei compaiono qui.",
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
    )
}

@Composable
fun DeleteConfirmLabel() = Text("Elimina")

@Composable
fun DeleteCancelLabel() = Text("Annulla")

@Composable
fun DeleteImageTitle() = Text("Elimina immagine?")

@Composable
fun DeleteImageText() = Text("Verrà rimossa dall’archivio dell’app. Le copie esportate restano disponibili e il limite di oggi non cambia.")

/** The chosen reference photo, with the button that drops it. */
@Composable
fun ImageStudioReference(reference: Attachment, vm: AssistantViewModel, state: UiState) {
    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        StudioPreview(reference, Modifier.size(72.dp), "Foto di riferimento")
        Text("Foto di riferimento", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // Disabled while busy, so the reference cannot be dropped during a request.
        TextButton(onClick = vm::removeImageReference, enabled = !state.busy) { Text("Rimuovi") }
    }
}

@Composable
fun ImageStudioSubmitLabel(state: UiState) {
    val remaining = state.imageAllowance.remaining
    // Any remaining count of zero or below switches to the limit message.
    Text(if (remaining > 0) "Genera immagine · $remaining rimaste oggi" else "Limite di oggi raggiunto")
}

/**
 * Decodes a stored image ([File]) or a reference photo ([Attachment]); null for anything else or
 * an unreadable image. Sampled down by powers of two so the longest side stays within 2048 px.
 */
fun loadBitmap(source: Any): ImageBitmap? = runCatching {
    // Any other source type leaves the runCatching block early with null.
    val bytes = when (source) {
        is File -> source.readBytes()
        is Attachment -> source.bytes
        else -> return@runCatching null
    }
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are allocated.
    // For bytes the decoder cannot read, both stay -1, so the loop below never runs and the second
    // decode returns null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    // Integer division: a 5000 x 3000 photo gives 5000 > 2048, then 2500 > 2048, then 1250. So
    // sample ends at 4 and the image decodes to about 1250 x 750.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2048) sample *= 2
    // A failed decode returns null, and so does the function; runCatching also turns any
    // throwable, such as a failed file read, into null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
}.getOrNull()

/**
 * Remembers [image] as the one to export and opens the system picker for a new document named
 * [fileName]; the export itself happens in the launcher's result.
 */
fun requestExport(
    mime: String,
    selected: MutableState<String?>,
    image: StudioImage,
    notice: String,
    fileName: String,
    export: ManagedActivityResultLauncher<Intent, ActivityResult>,
    vm: AssistantViewModel,
) {
    // Written before launch because the launcher's result carries only the picked document, and
    // the result handler reads this value to know which image to write.
    selected.value = image.id
    try {
        export.launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, fileName))
        // The notice appears as soon as the picker opens, before the user has chosen where to
        // save.
        vm.notice(notice)
    } catch (_: Throwable) {
        selected.value = null
        vm.notice("Salvataggio non disponibile.")
    }
}
