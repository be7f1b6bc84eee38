/*
 * Builds the image studio screen from a UiState and passes user actions to the AssistantViewModel.
 * Gallery and camera results go to vm.imageReference. The export picker's result is paired with
 * the image id held in `selected`. While the screen is composed, one effect refreshes the image
 * allowance every 30 seconds and another counts elapsed seconds during generation. A fullscreen
 * viewer and a delete dialog are drawn over the list whenever `viewing` or `delete` holds a value.
 */
package it.zentenix.app

import android.app.Activity
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun ImageStudioScreen(state: UiState, vm: AssistantViewModel, onSettings: () -> Unit) {
    val context = LocalContext.current
    // Holds the pending camera target as a string so it survives activity recreation while the
    // camera app is in front.
    val capture = rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so an open delete dialog is lost if the activity is recreated.
    val delete = remember { mutableStateOf<StudioImage?>(null) }
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    val viewing = rememberSaveable { mutableStateOf<String?>(null) }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.imageReference(uri)
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val pending = capture.value
        if (pending != null) {
            // A cancelled capture deletes the file prepared for it; runCatching swallows any
            // failure from that delete.
            if (saved) vm.imageReference(Uri.parse(pending)) else runCatching { context.contentResolver.delete(Uri.parse(pending), null, null) }
        }
        // Cleared in every case so a later result is never paired with a stale target.
        capture.value = null
    }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = selected.value
        val target = result.data?.data
        // Exports only when the picker succeeded, returned a URI and an image id is still
        // recorded; the id is cleared either way.
        if (result.resultCode == Activity.RESULT_OK && target != null && id != null) vm.exportImage(id, target)
        selected.value = null
    }
    // Keyed on Unit, so it starts once when the screen enters composition and is cancelled when it
    // leaves.
    LaunchedEffect(Unit) { while (true) { vm.refreshImageAllowance(); delay(30_000) } }
    val seconds = remember { mutableLongStateOf(0L) }
    LaunchedEffect(state.imageGenerating, state.requestStartedAt) {
        // Integer division truncates, e.g. start 10_000 ms and now 13_500 ms gives 3. The effect
        // restarts when either key changes. When the flag is false the loop does not run and the
        // last count stays.
        while (state.imageGenerating) { seconds.longValue = (SystemClock.elapsedRealtime() - state.requestStartedAt) / 1_000; delay(1_000) }
    }
    val images = state.images
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item {
            ImageStudioHeader()
        }
        item {
            PromptSection(state)
        }
        item {
            ControlsSection(state, vm)
        }
        item {
            with(ImageStudioItem(state, vm, context, capture, gallery, camera, seconds, onSettings)) { Content() }
        }
        item {
            StatusFooter(state)
        }
        if (images.isEmpty()) {
            item {
                EmptyImagesPlaceholder()
            }
        }
        // Keys by image id so cards keep their state when the list changes; Compose rejects
        // duplicate keys, so ids must be unique.
        items(images.size, key = { index -> images[index].id }) { index ->
            StudioImageCard(images[index], viewing, selected, export, vm, state, context, delete)
        }
    }
    // key resets the viewer's state when a different image opens; if the viewed image leaves the
    // list, the viewer disappears even though the id remains.
    state.images.firstOrNull { it.id == viewing.value }?.let { item -> key(item.id) { FullscreenImageViewer(item.file) { viewing.value = null } } }
    // Confirm deletes before closing; both buttons clear the pending image.
    delete.value?.let { item -> AlertDialog(onDismissRequest = { delete.value = null }, confirmButton = { TextButton(onClick = { vm.deleteImage(item.id); delete.value = null }) { DeleteConfirmLabel() } }, dismissButton = { TextButton(onClick = { delete.value = null }) { DeleteCancelLabel() } }, title = { DeleteImageTitle() }, text = { DeleteImageText() }) }
}

/** Loads [source] off the main thread and shows it, or a placeholder icon until a bitmap is available. */
@Composable
fun StudioPreview(source: Any, modifier: Modifier, description: String) {
    // Loading restarts whenever source changes; a null result from loadBitmap leaves the icon
    // showing.
    val bitmap by produceState<ImageBitmap?>(null, source) { value = withContext(Dispatchers.IO) { loadBitmap(source) } }
    Box(modifier.clip(RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
        val ready = bitmap
        if (ready != null) Image(ready, description, Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        else Icon(Icons.Outlined.Image, description, Modifier.size(36.dp), tint = muted)
    }
}
