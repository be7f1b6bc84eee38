/*
 * Holds a set of Compose UI fragments as ready-made lambda values on one object: the navigation
 * host, icon and text slots for buttons, placeholder boxes tagged for tests, and
 * BaseArticlePreview and AppScaffold samples. Larger lambdas pass smaller ones by reference into
 * the content slots of Button, IconButton, Row, ZentenixTheme and AppScaffold, so one fragment can
 * sit several levels deep. Each reference is read only when the enclosing lambda runs during
 * composition, after the object has finished initializing, so the order of declarations does not
 * matter. The receiver type of each value must match the slot it is handed to: Button and Row take
 * RowScope lambdas, while IconButton takes plain ones.
 */
package it.zentenix.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ramcosta.composedestinations.DestinationsNavHost

/**
 * Composable lambdas shared by the app's screens and previews.
 */
object `ComposableSingletons$MainActivityKt` {
    /**
     * Hosts the app's navigation from NavGraphs.root; which screen is shown, and the back stack,
     * are handled by that graph and the DestinationsNavHost library rather than here.
     */
    internal val `lambda$956030676`: @Composable () -> Unit = {
        DestinationsNavHost(navGraph = NavGraphs.root)
    }

    /**
     * The Box has no children, so it draws nothing of its own; the test tag is what lets UI tests
     * find it, and wrapContentSize centres it within the space its parent gives.
     */
    internal val `lambda$22305272`: @Composable () -> Unit = {
        Box(Modifier.wrapContentSize(Alignment.Center).testTag("LoadingIndicatorTag"))
    }

    /**
     * The title is resolved through stringResource during composition, so it follows the device
     * locale like the other resource-based texts in this object.
     */
    internal val `lambda$_1562904243`: @Composable () -> Unit = {
        Text(stringResource(R.string.product_art_comparison_source_title))
    }

    /**
     * The RowScope receiver is needed because lambda$1422251802 passes this as Button content,
     * which supplies that scope; the body itself does not use the scope.
     */
    internal val `lambda$_514711753`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Done, stringResource(R.string.product_art_comparison_save_action_content_description))
    }

    /**
     * The click handler has no body; the button's visible content is the back arrow from
     * lambda$_109669170.
     */
    internal val `lambda$_355092725`: @Composable () -> Unit = {
        Button(onClick = {
        }, content = `lambda$_109669170`)
    }

    internal val `lambda$1745871994`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, stringResource(R.string.common_share))
    }

    internal val `lambda$230697299`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Done, stringResource(R.string.product_art_comparison_save_action_content_description))
    }

    /**
     * The spacer and the button are emitted side by side into whatever layout calls this lambda,
     * so the 16 dp gap only shows as horizontal space when that layout is a row.
     */
    internal val `lambda$1422251802`: @Composable () -> Unit = {
        Spacer(Modifier.width(16.dp))
        Button(onClick = {
        }, content = `lambda$_514711753`)
    }

    /**
     * A fixed 24 dp box carrying the same tag as the other placeholders; 24 dp matches the default
     * Material icon size, so it fills an icon slot.
     */
    internal val `lambda$_2110107378`: @Composable RowScope.() -> Unit = {
        Box(Modifier.size(24.dp).testTag("LoadingIndicatorTag"))
    }

    /**
     * Emits a 1 dp divider and then the themed share icon into one content slot, so their
     * placement depends on the caller, here the second IconButton in lambda$_702811491.
     */
    internal val `lambda$_1634257291`: @Composable () -> Unit = {
        Divider(thickness = 1.dp)
        ZentenixTheme(content = `lambda$_580338307`)
    }

    internal val `lambda$_580338307`: @Composable () -> Unit = {
        Icon(Icons.Default.Share, stringResource(R.string.common_share))
    }

    internal val `lambda$_1763793868`: @Composable () -> Unit = {
        Button(onClick = {
        }, content = `lambda$_1436853162`)
    }

    internal val `lambda$_1436853162`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.common_back))
    }

    internal val `lambda$1601016815`: @Composable () -> Unit = {
        Spacer(Modifier.width(16.dp))
        Button(onClick = {
        }, content = `lambda$_715536988`)
    }

    internal val `lambda$_715536988`: @Composable RowScope.() -> Unit = {
        Box(Modifier.size(24.dp).testTag("LoadingIndicatorTag"))
    }

    internal val `lambda$1907039659`: @Composable () -> Unit = {
        Divider(thickness = 1.dp)
        ZentenixTheme {
            // Row is required here because lambda$_1243902589 has a RowScope receiver and can only
            // be invoked where that scope is provided.
            Row(content = `lambda$_1243902589`)
        }
    }

    internal val `lambda$_1243902589`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.common_back))
    }

    internal val `lambda$_1089597700`: @Composable () -> Unit = {
        IconButton(onClick = {
        }, content = `lambda$_1203741339`)
    }

    internal val `lambda$609960456`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.List, stringResource(R.string.common_listed))
    }

    internal val `lambda$994529065`: @Composable () -> Unit = {
        Text("Pending")
    }

    internal val `lambda$_1025687219`: @Composable () -> Unit = {
        Text("Preview Screen")
    }

    internal val `lambda$439151428`: @Composable () -> Unit = {
        Text("Preview Screen2")
    }

    /**
     * Price 0.0 with a participation text, against lambda$179848592 with 34.5 and null, so the two
     * previews differ in both the price and whether the last argument is present.
     */
    internal val `lambda$1911430021`: @Composable () -> Unit = {
        BaseArticlePreview(Modifier, "Product Name", "#12345678", 0.0, "€", "Participation Option Text")
    }

    internal val `lambda$179848592`: @Composable () -> Unit = {
        BaseArticlePreview(Modifier, "Product Name", "#12345678", 34.5, "€", null)
    }

    internal val `lambda$_826423581`: @Composable () -> Unit = {
        Icon(Icons.Default.Share, stringResource(R.string.common_share))
    }

    /**
     * Passes only the currency by name, so every other parameter takes BaseArticlePreview's
     * default value.
     */
    internal val `lambda$619445924`: @Composable () -> Unit = {
        BaseArticlePreview(currency = "€")
    }

    internal val `lambda$_1203741339`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.common_back))
    }

    /**
     * The LazyItemScope receiver lets this lambda be handed to a lazy list item; the body does not
     * use the scope.
     */
    internal val `lambda$_1343853171`: @Composable LazyItemScope.() -> Unit = {
        Text(stringResource(R.string.product_art_comparison_generation_source_title))
    }

    /**
     * fillParentMaxWidth exists only on LazyItemScope, which is why this lambda has that receiver;
     * it sizes the title to the lazy list's full width.
     */
    internal val `lambda$_39510410`: @Composable LazyItemScope.() -> Unit = {
        TitleLarge(Modifier.fillParentMaxWidth(), stringResource(R.string.product_art_comparison_header_title))
    }

    internal val `lambda$_1805733210`: @Composable () -> Unit = {
        IconButton(onClick = {
        }, content = `lambda$_1611816483`)
    }

    /**
     * Two icon buttons separated by a 16 dp spacer: the first wraps the whole Button from
     * lambda$_1763793868, the second wraps the divider-and-share content from lambda$_1634257291.
     */
    internal val `lambda$_702811491`: @Composable () -> Unit = {
        IconButton(onClick = {
        }, content = `lambda$_1763793868`)
        Spacer(Modifier.width(16.dp))
        IconButton(onClick = {
        }, content = `lambda$_1634257291`)
    }

    internal val `lambda$_156418850`: @Composable () -> Unit = {
        Text(stringResource(R.string.product_art_comparison_details_title))
    }

    /**
     * The description is a literal, so it reads the same in every locale, unlike the
     * stringResource descriptions elsewhere.
     */
    internal val `lambda$1196336213`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, "Delete")
    }

    internal val `lambda$_1611816483`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.common_back))
    }

    /**
     * The test tag lets UI tests locate this text; fillParentMaxWidth again depends on the
     * LazyItemScope receiver.
     */
    internal val `lambda$2015201600`: @Composable LazyItemScope.() -> Unit = {
        Text("List of products", Modifier.fillParentMaxWidth().semantics {
        }.testTag("ev-my-closet-screen"))
    }

    /**
     * The preview text is wrapped in ZentenixTheme so it renders with the app's theme rather than the
     * bare Material defaults.
     */
    internal val `lambda$22719796`: @Composable () -> Unit = {
        ZentenixTheme(content = `lambda$_1025687219`)
    }

    /**
     * The second argument is an empty lambda, and the third positional argument,
     * lambda$1565449123, supplies the select-products text.
     */
    internal val `lambda$840058283`: @Composable () -> Unit = {
        AppScaffold(Modifier, {
        }, `lambda$1565449123`)
    }

    internal val `lambda$65284158`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, "ProductArt Delete")
    }

    internal val `lambda$403571708`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.KeyboardArrowDown, "ProductArt Download")
    }

    /**
     * The IconButton's content is another IconButton from lambda$_1089597700, so the back arrow
     * ends up nested two IconButtons deep.
     */
    internal val `lambda$1831430108`: @Composable () -> Unit = {
        Spacer(Modifier.width(16.dp))
        IconButton(onClick = {
        }, content = `lambda$_1089597700`)
    }

    internal val `lambda$624117469`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Done, "ProductArt Save")
    }

    internal val `lambda$742558943`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, "ProductArt Share")
    }

    internal val `lambda$498459125`: @Composable () -> Unit = {
        IconButton(onClick = {
        }, content = `lambda$_57959699`)
    }

    internal val `lambda$2093523436`: @Composable () -> Unit = {
        Spacer(Modifier.width(16.dp))
        Button(onClick = {
        }, content = `lambda$_337757471`)
    }

    internal val `lambda$_57959699`: @Composable () -> Unit = {
        Box(Modifier.size(24.dp).testTag("LoadingIndicatorTag"))
    }

    internal val `lambda$687634640`: @Composable () -> Unit = {
        Spacer(Modifier.width(16.dp))
        IconButton(onClick = {
        }, content = `lambda$_674249493`)
    }

    internal val `lambda$1565449123`: @Composable () -> Unit = {
        Text(stringResource(R.string.my_closet_action_select_products))
    }

    internal val `lambda$_22679239`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.common_back))
    }

    /**
     * Uses the named content argument, so the scaffold body is lambda$22719796, the themed preview
     * text.
     */
    internal val `lambda$1854589656`: @Composable () -> Unit = {
        AppScaffold(Modifier, {
        }, content = `lambda$22719796`)
    }

    internal val `lambda$_674249493`: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, stringResource(R.string.common_delete))
    }

    internal val `lambda$_563108745`: @Composable () -> Unit = {
        IconButton(onClick = {
        }, content = `lambda$_22679239`)
    }

    /**
     * Five arguments are given, so the sixth, which lambda$1911430021 sets to a text and
     * lambda$179848592 to null, falls back to its default.
     */
    internal val `lambda$1203019402`: @Composable () -> Unit = {
        BaseArticlePreview(Modifier, "Product Name", "#12345678", 34.5, "€")
    }

    /**
     * Same values as lambda$1203019402, but the modifier adds a 2 dp blue border that outlines the
     * composable's bounds in the preview.
     */
    internal val `lambda$1314160150`: @Composable () -> Unit = {
        BaseArticlePreview(Modifier.border(2.dp, Color.Blue), "Product Name", "#12345678", 34.5, "€")
    }

    internal val `lambda$_1214678999`: @Composable () -> Unit = {
        Button(onClick = {
        }, content = `lambda$_1243902589`)
    }

    internal val `lambda$_220057766`: @Composable RowScope.() -> Unit = {
        Box(Modifier.size(24.dp).testTag("LoadingIndicatorTag"))
    }

    internal val `lambda$_1889111912`: @Composable RowScope.() -> Unit = {
        Box(Modifier.size(24.dp).testTag("LoadingIndicatorTag"))
    }

    internal val `lambda$75056791`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.common_back))
    }

    /**
     * The content is a Text rather than an icon, which IconButton accepts because its content slot
     * takes any plain composable lambda.
     */
    internal val `lambda$900015151`: @Composable () -> Unit = {
        IconButton(onClick = {
        }, content = `lambda$_156418850`)
    }

    internal val `lambda$_337757471`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.MoreVert, stringResource(R.string.product_to_compare_more_menu_action_content_description))
    }

    internal val `lambda$75405133`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, stringResource(R.string.product_to_compare_remove_action_content_description))
    }

    internal val `lambda$1177778771`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Menu, stringResource(R.string.common_menu))
    }

    /**
     * Built the same way as lambda$_563108745, reusing lambda$_22679239 for the back arrow.
     */
    internal val `lambda$_263380070`: @Composable () -> Unit = {
        IconButton(onClick = {
        }, content = `lambda$_22679239`)
    }

    internal val `lambda$_1836814132`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, stringResource(R.string.common_delete))
    }

    /**
     * The RowScope receiver is what lets lambda$_355092725 pass this directly as Button content.
     */
    internal val `lambda$_109669170`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ArrowBack, stringResource(R.string.common_back))
    }
}
