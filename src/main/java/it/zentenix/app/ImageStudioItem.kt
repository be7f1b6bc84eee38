/*
 * Renders the Image Studio list item: two buttons that start a gallery pick or a camera capture,
 * the current reference image when one is set, one action area chosen from the UI state, and the
 * model and quota text. Every value shown is read from the UiState snapshot and the seconds
 * counter passed in. User actions go to the view model or to the two launchers. The camera path
 * writes the new file's content URI into the shared capture state before the camera starts, and
 * clears it again if any step fails.
 */
package it.zentenix.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import it.zentenix.core.Attachment
import it.zentenix.core.ImageGenerator
import java.io.File

/**
 * The Image Studio item body — reference pickers, the settings/progress/generate action
 * and the quota notice.
 */
internal class ImageStudioItem(
    private val state: UiState,
    private val vm: AssistantViewModel,
    private val context: Context,
    // URI of the pending camera capture.
    private val capture: MutableState<String?>,
    private val gallery: ManagedActivityResultLauncher<String, Uri?>,
    private val camera: ManagedActivityResultLauncher<Uri, Boolean>,
    // Seconds elapsed in the running generation.
    private val seconds: MutableLongState,
    private val onSettings: () -> Unit,
) {

    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // An optional reference image, from the gallery or the camera.
            SectionLabel("RIFERIMENTO / FACOLTATIVO")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Camera/scratch allocation or launch can throw; failures become a notice.
                OutlinedButton(
                    onClick = {
                        try {
                            gallery.launch("image/*")
                        } catch (_: Throwable) {
                            vm.notice("Galleria non disponibile.")
                        }
                    },
                    enabled = !state.busy,
                    modifier = Modifier.weight(1f),
                ) { Text(text = Label.Gallery.get()) }
                // Both picker buttons are disabled while state.busy is true, so a second capture
                // cannot start during other work.
                OutlinedButton(
                    onClick = {
                        try {
                            // mkdirs ignores its result: it returns false when the directory
                            // already exists, and createTempFile fails if it is still missing.
                            val scratch = File(context.cacheDir, "capture").apply { mkdirs() }
                            // createTempFile inserts a generated part between the prefix and the
                            // suffix, so each tap gets its own studio-….jpg file.
                            val file = File.createTempFile("studio-", ".jpg", scratch)
                            // The authority is the package name plus .files. If no matching
                            // FileProvider covers cacheDir/capture, this throws and the catch
                            // shows the camera notice.
                            val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                            // Record the capture URI before launching the camera.
                            capture.value = uri.toString()
                            // If launching throws, the URI recorded just above is already set, so
                            // the catch can delete that file.
                            camera.launch(uri)
                        } catch (_: Throwable) {
                            // Drop the capture entry recorded above.
                            capture.value?.let { runCatching { context.contentResolver.delete(Uri.parse(it), null, null) } }
                            // Cleared so a failed attempt leaves no stale URI behind.
                            capture.value = null
                            vm.notice("Fotocamera non disponibile.")
                        }
                    },
                    enabled = !state.busy,
                    modifier = Modifier.weight(1f),
                ) { Text(text = Label.Camera.get()) }
            }
            // The reference panel is drawn only when state.imageReference is non-null.
            state.imageReference?.let { reference ->
                Surface(shape = RoundedCornerShape(16.dp), color = panel) {
                    ImageStudioReference(reference, vm, state)
                }
            }

            // Settings when no API key, progress and Cancel while generating,
            // otherwise Generate.
            when {
                // The branches are checked in order, so a blank key shows Settings even while a
                // generation is running.
                state.config.apiKey.isBlank() -> Button(
                    onClick = onSettings,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(text = Label.Settings.get()) }

                state.imageGenerating -> {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    // Reading seconds.longValue here makes this text recompose each time the
                    // counter changes.
                    Text(
                        text = "Muse sta creando · ${seconds.longValue}s",
                        color = cyan,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Cancel does not depend on state.busy, so it stays usable for the whole
                    // generation.
                    OutlinedButton(onClick = vm::cancelGeneration, modifier = Modifier.fillMaxWidth()) {
                        Text(text = Label.Cancel.get())
                    }
                }

                else -> {
                    // All three conditions must hold. For example, a prompt made only of spaces,
                    // or a remaining allowance of 0, disables Generate.
                    val canGenerate = !state.busy && state.imagePrompt.isNotBlank() && state.imageAllowance.remaining > 0
                    Button(
                        onClick = vm::generateImage,
                        enabled = canGenerate,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) { ImageStudioSubmitLabel(state) }
                }
            }

            // Model attribution and the quota notice.
            Text(text = ImageGenerator.MODEL, color = muted, style = MaterialTheme.typography.labelSmall)
            // The model line and this notice appear in every branch, below the action area.
            Text(
                text = "Il limite vale su questo dispositivo. Tentativi interrotti o dall'esito incerto restano conteggiati; riavvio e cancellazione delle immagini non lo azzerano.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
