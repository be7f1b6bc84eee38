/*
 * Renders a card listing the web sources behind an answer. It renders nothing when there are no
 * sources and no search requests were made. The header shows the search time in the locale's short
 * date and time style. Below it comes either a note that no sources came back or one numbered row
 * per source. Tapping a row checks the URL and hands it to a browser through an ACTION_VIEW
 * intent, and any failure goes to the caller's onError callback instead of throwing.
 */
package it.zentenix.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.zentenix.core.WebEvidence
import java.net.URI
import java.text.DateFormat
import java.util.Date
import it.zentenix.core.WebSource

@Composable
fun WebSources(
    evidence: WebEvidence,
    createdAt: Long,
    onError: (String) -> Unit,
) {
    // Returns early only when both conditions hold. If searches ran but produced no sources, the
    // card still appears with the empty-result note below.
    if (evidence.sources.isEmpty() && evidence.searchRequests == 0) return

    // The context is read during composition because the click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Language, contentDescription = null, tint = cyan, modifier = Modifier.size(16.dp))
            Text("FONTI WEB", color = cyan, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(start = 8.dp))
        }
        // createdAt is passed to Date, so it is read as epoch milliseconds.
        Text(
            text = "Ricerca del " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(createdAt)),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        if (evidence.sources.isEmpty()) {
            Text(
                text = "La ricerca non ha restituito fonti consultabili.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        evidence.sources.forEachIndexed { index, source ->
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = tealPanel,
                border = BorderStroke(1.dp, border),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClickLabel = "Apri fonte nel browser") {
                            // Any URI parse error, a failed require check, or the absence of an
                            // activity for the intent is caught here and funnelled into the single
                            // onFailure message.
                            runCatching {
                                val uri = URI(source.url)
                                // Only plain web links with a host and no embedded credentials are opened
                                require(uri.scheme?.lowercase() in setOf("https", "http") && !uri.host.isNullOrBlank() && uri.userInfo == null)
                                // CATEGORY_BROWSABLE limits the match to activities that accept
                                // links opened from a browsing context.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(source.url))
                                        .addCategory(Intent.CATEGORY_BROWSABLE),
                                )
                            }.onFailure {
                                onError("Impossibile aprire questa fonte. Controlla che sia disponibile un browser.")
                            }
                        }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The numbering is one-based, so index 0 is shown as "1".
                    Text("${index + 1}", color = cyan, style = MaterialTheme.typography.labelMedium)
                    Column(
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(source.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        // Only the host name is shown for a URL that has a path. If parsing throws
                        // or the host is null, as with a relative or malformed URL, the raw URL is
                        // shown instead.
                        Text(runCatching { URI(source.url).host }.getOrNull() ?: source.url, color = muted, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                    }
                    Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null, tint = cyan, modifier = Modifier.size(17.dp))
                }
            }
        }
    }
}
