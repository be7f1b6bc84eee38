/*
 * Defines the app's dark palette and fonts and wires them into a Material 3 theme. It also gives
 * each drawer a stable colour and icon derived from its normalized name. ZentenixTheme maps the
 * colour constants into a darkColorScheme and restyles selected type styles with the two families.
 * Screens also use the same constants directly, so a change here shows in both places.
 */
package it.zentenix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import it.zentenix.core.normalized

val night = Color(0xFF0B1117)
val panel = Color(0xFF121B24)
val tealPanel = Color(0xFF0F2A2E)
val raised = Color(0xFF1A2631)
val border = Color(0xFF26343F)
val cyan = Color(0xFF22D3EE)
val muted = Color(0xFF8FA3B3)
val alert = Color(0xFFF87171)
val white = Color(0xFFF5F8FA)

/**
 * Manrope carries body, label and titleMedium text, and Rajdhani carries display, headline and
 * titleLarge text; both come from bundled font resources.
 */
private val manrope = FontFamily(
    Font(R.font.manrope, FontWeight.Normal),
    Font(R.font.manrope_semibold, FontWeight.SemiBold),
)
private val rajdhani = FontFamily(Font(R.font.rajdhani_semibold, FontWeight.SemiBold))

/**
 * Six tints indexed by the name's hash. floorMod keeps the index in 0..5 even for a negative hash:
 * a hash of -7 gives 5, where the % operator would give -1 and the lookup would throw.
 */
private val drawerTints = listOf(cyan, Color(0xFFA78BFA), Color(0xFFFBBF24), Color(0xFF34D399), Color(0xFFF472B6), Color(0xFF60A5FA))

/** The same name always gives the same colour. */
fun drawerTint(name: String): Color = drawerTints[Math.floorMod(normalized(name).hashCode(), drawerTints.size)]

/** An icon picked from the drawer's name, with a plain box for anything else. */
fun drawerIcon(name: String): ImageVector {
    // Branches are tried top to bottom and match by substring, so the first hit wins: a name whose
    // normalized form contains both "sport" and "lavoro" gets the football icon. Stems such as
    // "ricett" catch several word endings.
    val key = normalized(name)
    return when {
        listOf("calcio", "sport", "palestra", "corsa").any(key::contains) -> Icons.Outlined.SportsSoccer
        listOf("lavoro", "ufficio", "progetto").any(key::contains) -> Icons.Outlined.Work
        listOf("studio", "scuola", "esame", "corso").any(key::contains) -> Icons.Outlined.School
        listOf("cucina", "ricett", "cibo").any(key::contains) -> Icons.Outlined.Restaurant
        listOf("idee", "idea").any(key::contains) -> Icons.Outlined.Lightbulb
        else -> Icons.Outlined.Inventory2
    }
}

@Composable
fun ZentenixTheme(content: @Composable () -> Unit) {
    // Sizes, line heights and spacing come from the Material defaults; only family and weight
    // change, and styles not listed below keep the default font.
    val base = Typography()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = cyan,
            onPrimary = night,
            secondary = cyan,
            background = night,
            onBackground = white,
            surface = panel,
            onSurface = white,
            surfaceVariant = raised,
            onSurfaceVariant = muted,
            outline = border,
            error = alert,
        ),
        typography = Typography(
            displaySmall = base.displaySmall.copy(fontFamily = rajdhani, fontWeight = FontWeight.SemiBold),
            headlineSmall = base.headlineSmall.copy(fontFamily = rajdhani, fontWeight = FontWeight.SemiBold),
            titleLarge = base.titleLarge.copy(fontFamily = rajdhani, fontWeight = FontWeight.SemiBold),
            titleMedium = base.titleMedium.copy(fontFamily = manrope, fontWeight = FontWeight.SemiBold),
            bodyLarge = base.bodyLarge.copy(fontFamily = manrope),
            bodyMedium = base.bodyMedium.copy(fontFamily = manrope),
            bodySmall = base.bodySmall.copy(fontFamily = manrope),
            labelLarge = base.labelLarge.copy(fontFamily = manrope, fontWeight = FontWeight.SemiBold),
            labelMedium = base.labelMedium.copy(fontFamily = manrope, fontWeight = FontWeight.SemiBold),
            labelSmall = base.labelSmall.copy(fontFamily = manrope),
        ),
        content = content,
    )
}

/** The small cyan caption above each section. */
@Composable
fun SectionLabel(text: String) {
    // Builds its own TextStyle instead of using a typography slot, so changes to the theme
    // typography do not reach it.
    Text(text, color = cyan, style = TextStyle(fontFamily = manrope, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 1.6.sp))
}
