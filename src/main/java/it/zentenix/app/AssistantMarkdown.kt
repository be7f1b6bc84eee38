/*
 * Renders assistant markdown as selectable, themed text in a TextView hosted inside Compose.
 * chatMarkdownRenderer builds a Markwon renderer with strikethrough, coloured tables, theme
 * colours and a link resolver that opens only plain web links. AssistantMarkdown keeps one
 * renderer per Context and parses each markdown string once. Its update step re-applies colour,
 * size and spacing on every pass, but re-applies spans only when the parsed result differs from
 * the one stored in the view's tag.
 */
package it.zentenix.app

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.res.ResourcesCompat
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TableAwareMovementMethod
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tables.TableTheme
import io.noties.markwon.core.MarkwonTheme
import java.net.URI
import java.util.Locale
import kotlin.math.max

@Composable
fun AssistantMarkdown(markdown: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so recomposition reuses the same renderer.
    val renderer = remember(context) { chatMarkdownRenderer(context) }
    // Parsing reruns only when the text or renderer changes, and the result is what the tag check
    // in update compares by equality.
    val renderedMarkdown = remember(markdown, renderer) { renderer.toMarkdown(markdown) }
    val density = LocalDensity.current
    val fontSizePx = with(density) { MaterialTheme.typography.bodyLarge.fontSize.toPx() }
    // Fixed target line height. In update, the extra spacing is this minus the font's natural
    // spacing, clamped at zero: 50px against 42px adds 8px, while 55px adds 0 instead of shrinking
    // lines.
    val lineHeightPx = with(density) { 25.sp.toPx() }
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()

    AndroidView(
        modifier = modifier.fillMaxWidth(),
        factory = { targetContext ->
            TextView(targetContext).apply {
                tag = "assistant-markdown"
                typeface = ResourcesCompat.getFont(targetContext, R.font.manrope)
                includeFontPadding = false
                setPadding(0, 0, 0, 0)
                setTextIsSelectable(true)
                // Set after setTextIsSelectable, which installs its own movement method, so links
                // inside table cells still respond to taps.
                movementMethod = TableAwareMovementMethod.create()
                setLinkTextColor(cyan.toArgb())
                setHighlightColor(cyan.copy(alpha = 0.30f).toArgb())
            }
        },
        update = { textView ->
            textView.setTextColor(textColor)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx)
            val extraLineSpacing = max(lineHeightPx - textView.paint.fontSpacing, 0f)
            textView.setLineSpacing(extraLineSpacing, 1f)
            // Only re-apply the spans when the rendered content actually changed
            if (textView.getTag(R.id.markdown_rendered) != renderedMarkdown) {
                // Applies the already-parsed result without parsing it again.
                renderer.setParsedMarkdown(textView, renderedMarkdown)
                textView.setTag(R.id.markdown_rendered, renderedMarkdown)
            }
        },
    )
}

/**
 * Border width is at least one pixel: density 0.75 truncates to 0 and becomes 1. Cell padding is
 * 8dp truncated, so density 2.625 gives 21px.
 */
fun chatMarkdownRenderer(context: Context): Markwon = Markwon.builder(context)
    .usePlugin(StrikethroughPlugin.create())
    .usePlugin(
        TablePlugin.create(
            TableTheme.Builder()
                .tableBorderColor(border.toArgb())
                .tableBorderWidth(max(context.resources.displayMetrics.density.toInt(), 1))
                .tableCellPadding((8 * context.resources.displayMetrics.density).toInt())
                .tableHeaderRowBackgroundColor(tealPanel.toArgb())
                .tableOddRowBackgroundColor(panel.toArgb())
                .tableEvenRowBackgroundColor(night.toArgb())
                .build(),
        ),
    )
    .usePlugin(object : AbstractMarkwonPlugin() {
        // Heading sizes scale levels one to six, and the heading font falls back to the default
        // bold typeface when it cannot be loaded.
        override fun configureTheme(builder: MarkwonTheme.Builder) {
            builder
                .linkColor(cyan.toArgb())
                .codeTextColor(white.toArgb())
                .codeBackgroundColor(raised.toArgb())
                .codeBlockBackgroundColor(raised.toArgb())
                .blockQuoteColor(cyan.toArgb())
                .headingBreakColor(border.toArgb())
                .thematicBreakColor(border.toArgb())
                .headingTypeface(
                    ResourcesCompat.getFont(context, R.font.rajdhani_semibold) ?: Typeface.DEFAULT_BOLD,
                )
                .headingTextSizeMultipliers(floatArrayOf(1.6f, 1.4f, 1.2f, 1.1f, 1.0f, 1.0f))
        }

        override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
            // Only web links with a host and without embedded credentials are opened
            builder.linkResolver { view, link ->
                    runCatching {
                        // URI throws on malformed links, and runCatching turns that into the
                        // toast. Lowercasing lets "HTTPS" pass.
                        val scheme = URI(link).scheme.orEmpty().lowercase(Locale.ROOT)
                        require(scheme in setOf("http", "https") && !URI(link).host.isNullOrBlank() && URI(link).userInfo == null)
                        // A failure to start the activity, such as when no app handles the intent,
                        // is also caught.
                        view.context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                    }.getOrElse {
                        // Shown for every rejected or failed link.
                        Toast.makeText(view.context, "Impossibile aprire questo collegamento.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
    })
    .build()
