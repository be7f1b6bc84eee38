/*
 * Shows an image file in a fullscreen dialog that can be zoomed by pinch, pan, double tap or
 * buttons. The file is decoded on the IO dispatcher, downsampled by powers of two, and a spinner
 * shows until decoding ends, then either the image or an error text. While the dialog is shown the
 * system bars are hidden, and they come back when it leaves composition. Every zoom path except
 * the reset button goes through the local transform function, which keeps scale in 1 to 6 and
 * derives pan limits from the bitmap and viewport sizes.
 */
package it.zentenix.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun FullscreenImageViewer(file: File, onDismiss: () -> Unit) {
    // Tells "still decoding" apart from "decoding failed", since bitmap is null in both cases.
    var loaded by remember(file) { mutableStateOf(false) }
    val bitmap by produceState<ImageBitmap?>(null, file) {
        value = withContext(Dispatchers.IO) {
            // runCatching catches any Throwable thrown while decoding, and getOrNull turns it into
            // a null bitmap.
            runCatching {
                // This first pass reads only the dimensions. Non-positive dimensions mean the file
                // could not be read as an image, so the result is null.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null else {
                    var sample = 1
                    val maxDimension = 4096
                    // Integer division picks the sample. For 10000x6000: 10000 > 4096 gives sample
                    // 2, then 5000 > 4096 gives sample 4, then 2500 stops the loop, so the decode
                    // is about 2500x1500.
                    while (max(bounds.outWidth, bounds.outHeight) / sample > maxDimension) sample *= 2
                    val options = BitmapFactory.Options().apply { inSampleSize = sample }
                    BitmapFactory.decodeFile(file.absolutePath, options)?.asImageBitmap()
                }
            }.getOrNull()
        }
        // This is set after the value whether or not decoding succeeded, which moves the UI off
        // the spinner.
        loaded = true
    }
    // Without the platform width the dialog fills the screen, and with decorFitsSystemWindows off
    // it draws behind the bars. The overlays use safeDrawingPadding for that reason.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        val view = LocalView.current
        DisposableEffect(view) {
            // The window comes from the dialog's view parent. If that parent is not a
            // DialogWindowProvider, the controller is null and the bars stay visible.
            val window = (view.parent as? DialogWindowProvider)?.window
            val controller = window?.let { WindowCompat.getInsetsController(it, view) }
            controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller?.hide(WindowInsetsCompat.Type.systemBars())
            onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
        }
        // Stays zero until onSizeChanged reports the measured box.
        var viewport by remember { mutableStateOf(IntSize.Zero) }
        // These are keyed on viewport, so a size change resets zoom to 1 and pan to zero, because
        // the pan limits depend on the viewport.
        var scale by remember(file, viewport) { mutableFloatStateOf(1f) }
        var offset by remember(file, viewport) { mutableStateOf(Offset.Zero) }

        // Zooms around the centroid and clamps the pan so the scaled image never leaves the viewport.
        fun transform(requestedScale: Float, centroid: Offset, pan: Offset = Offset.Zero) {
            val newScale = requestedScale.coerceIn(1f, 6f)
            val center = Offset(viewport.width / 2f, viewport.height / 2f)
            // Keeps the point under the centroid in place. With center (500,500), centroid
            // (700,500), offset 0 and scale 1 to 2: (0-200)*2+200 = -200, so the image shifts left
            // by 200.
            val proposed = (offset - (centroid - center)) * (newScale / scale) + (centroid - center) + pan
            // With no bitmap the function returns before any state changes, so gestures do nothing
            // while loading or after a failure.
            val image = bitmap ?: return
            // base is the ContentScale.Fit factor that the Image applies before the graphicsLayer
            // scale.
            val base = min(viewport.width / image.width.toFloat(), viewport.height / image.height.toFloat())
            // This is half the overflow. For a 1000x2000 viewport and a 2500x1500 bitmap, base is
            // 0.4, and at scale 2 the width is 2000, so maxX is 500. The height of 1200 fits, so
            // maxY is 0 and there is no vertical pan.
            val maxX = ((image.width * base * newScale - viewport.width) / 2f).coerceAtLeast(0f)
            val maxY = ((image.height * base * newScale - viewport.height) / 2f).coerceAtLeast(0f)
            // At scale 1 the offset is forced to zero, whatever the proposed value.
            offset = if (newScale == 1f) Offset.Zero else Offset(proposed.x.coerceIn(-maxX, maxX), proposed.y.coerceIn(-maxY, maxY))
            scale = newScale
        }

        Box(Modifier.fillMaxSize().background(Color.Black).testTag("fullscreen-viewer")) {
            Box(
                modifier = Modifier.fillMaxSize().clipToBounds().onSizeChanged { viewport = it }.testTag("zoom-image")
                    .semantics { stateDescription = "Zoom ${(scale * 100).roundToInt()}%" }
                    .pointerInput(file, viewport, bitmap) {
                        // The keys restart this detector so its closure uses the scale and offset
                        // state created for the current file and viewport. Each event multiplies
                        // the current scale by zoom, and rotation is ignored.
                        detectTransformGestures { centroid, pan, zoom, _ ->
                            transform(scale * zoom, centroid, pan)
                        }
                    }
                    .pointerInput(file, viewport, bitmap) {
                        // A double tap above 1x returns to 1x. Otherwise it zooms to 2x around the
                        // tap point.
                        detectTapGestures(onDoubleTap = { transform(if (scale > 1f) 1f else 2f, it) })
                    },
                contentAlignment = Alignment.Center
            ) {
                val image = bitmap
                // The three states are: decoded image, error text once loaded is true with no
                // bitmap, or a spinner while decoding.
                if (image != null) Image(
                    bitmap = image,
                    contentDescription = "Immagine a schermo intero",
                    modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y },
                    contentScale = ContentScale.Fit
                ) else if (loaded) Text("Impossibile aprire l’immagine.", color = Color.White) else CircularProgressIndicator(color = cyan)
            }
            Row(Modifier.align(Alignment.TopCenter).fillMaxWidth().safeDrawingPadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Surface(shape = RoundedCornerShape(16.dp), color = Color.Black.copy(alpha = .7f)) {
                    Text("Anteprima", color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                }
                Spacer(Modifier.weight(1f))
                // Closes the viewer through the same callback as back or an outside dismiss.
                FilledIconButton(onDismiss, colors = IconButtonDefaults.filledIconButtonColors(containerColor = panel, contentColor = Color.White)) { Icon(Icons.Default.Close, null) }
            }
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(16.dp),
                shape = RoundedCornerShape(22.dp),
                color = panel.copy(alpha = .95f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The buttons zoom around the center, so centroid minus center is zero and the
                    // offset only scales by the ratio of new to old scale.
                    val viewportCenter = Offset(viewport.width / 2f, viewport.height / 2f)
                    val controlColors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White.copy(alpha = .09f), contentColor = Color.White, disabledContainerColor = Color.White.copy(alpha = .04f), disabledContentColor = Color.White.copy(alpha = .34f))
                    // Each press divides the scale by 1.25, for example 1.5625 to 1.25. Thresholds
                    // 0.02 inside the limits treat a scale that close as already at the limit.
                    FilledIconButton(onClick = { transform((scale / 1.25f).coerceAtLeast(1f), viewportCenter) }, enabled = scale > 1.02f, colors = controlColors) {
                        Text("−", fontWeight = FontWeight.Bold, modifier = Modifier.semantics { contentDescription = "Riduci zoom" })
                    }
                    Surface(shape = RoundedCornerShape(10.dp), color = Color.White.copy(alpha = .12f)) {
                        // The value is rounded for display, so 1.5625 shows as 156%.
                        Text("${(scale * 100).roundToInt()}%", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                    FilledIconButton(onClick = { transform((scale * 1.25f).coerceAtMost(6f), viewportCenter) }, enabled = scale < 5.98f, colors = controlColors) {
                        Text("+", fontWeight = FontWeight.Bold, modifier = Modifier.semantics { contentDescription = "Aumenta zoom" })
                    }
                    // Sets the state directly without transform, which gives the same result as
                    // transform at scale 1.
                    TextButton(onClick = { scale = 1f; offset = Offset.Zero }, enabled = scale > 1.02f) {
                        Text("100%", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
