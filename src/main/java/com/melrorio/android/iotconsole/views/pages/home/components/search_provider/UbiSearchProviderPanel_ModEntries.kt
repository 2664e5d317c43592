/*
 * Builds the module shortcuts section of the home search panel, showing entries in a grid of up to
 * four per row. On first composition, a launched effect fills a remembered list with a fixed SIM
 * card entry followed by the portal extended modules that the auth service holds and that pass the
 * current-scene check. Each entry pairs an icon, a label that is either a string resource id or
 * plain text, and a click action that hands a route string to onNavigate. Module entries route to
 * a web page built from their URL-encoded entry path.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.extended_module.IconView
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.entities.extended_module.entryWithDefaultParams
import com.melrorio.android.iotconsole.extensions.string.asNamedImage
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.UbiHomeNavItem
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ModEntries(onNavigate: (String) -> Unit) {
    // One grid cell: icon is drawn only when icon2 is not an extended module, label is an Int
    // resource id or a String, and onClick performs the navigation.
    data class ModEntry(

        val icon: @Composable () -> Unit,

        val icon2: Any,

        val label: Any,

        val key: String,

        val onClick: () -> Unit,

    )

    // Captured during composition so loadData, which runs from the effect, can use it for scene
    // checks, entry URLs and image lookup.
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Starts empty, so the first frame shows only the section title until the effect fills the
    // list.
    val modEntries = remember { mutableStateOf<MutableList<ModEntry>>(mutableListOf()) }

    // The SIM card entry always comes first, followed by each supported portal module in the order
    // the service lists them.
    val loadData = fun() {
        with (modEntries) {
            value = mutableListOf(
                ModEntry(
                    icon = ComposableSingletonsUbiSearchProviderPanel_ModEntries.lambda1,
                    icon2 = UbiHomeNavItem.MySimCards.icon,
                    label = UbiHomeNavItem.MySimCards.localizedLabel,

                    key = "simcards",

                    onClick = {
                        onNavigate(UbiNavRoute.ubiMySIMCardList.route)
                    }
                )
            )
            
            // A missing portal key yields an empty list, which leaves only the SIM card entry.
            val entries = UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.Portal.rawValue] ?: listOf()
            if (entries.isNotEmpty()) {
                // Modules rejected by isSupportByCurrentScene get no cell at all.
                entries.filter { it.isSupportByCurrentScene(context,true) }.forEach {

                    val icon = it.icon
                    val label = it.localizedLabel
                    val key = it.id

                    // Encoding lets the path sit in the route as a single field; for example, a
                    // space becomes "+" and "/" becomes "%2F".
                    val linkPath = URLEncoder.encode(it.entryWithDefaultParams(context),
                        StandardCharsets.UTF_8.toString())

                    // Appends to the list assigned just above, so the module cells keep their
                    // place after the SIM card entry.
                    value.add(
                        ModEntry(
                            icon = {
                                Icon(
                                    painterResource( icon.asNamedImage(context) ), null,
                                    Modifier.size(32.dp), tint = UbiAppStyle.styleSheet.melroRioTextColor)
                            },
                            icon2 = it,
                            label = label,

                            key = key,

                            onClick = {
                                onNavigate(UbiNavRoute.viewH5Page.urlVirtualField(label,linkPath))
                            }
                        )
                    )
                }
            }
        }
    }

    // The Unit key makes loadData run once when this composable enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { loadData() }

    @Composable
    fun BuildEntryItem(scope: CoroutineScope, entry: ModEntry) {
        // The click starts a coroutine on the remembered scope, and that coroutine runs the
        // entry's onClick.
        Column(Modifier
            .clickable { scope.async { entry.onClick() } },
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(Modifier.height(32.dp).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Module entries draw through IconView in the theme text color, while the SIM card
                // entry uses its icon lambda.
                if (entry.icon2 is UbiExtendedModule) {
                    entry.icon2.IconView(color = UbiAppStyle.styleSheet.melroRioTextColor)
                } else {
                    entry.icon()
                }
            }

            // The title stays empty when the label is neither an Int nor a String, because the
            // failed cast is caught.
            var title = "";
            // Int labels, such as the SIM card entry's localizedLabel, are resolved as string
            // resources.
            if (entry.label is Int) {
                title = stringResource(entry.label)
            } else {
                try {
                    title = (entry.label as String)
                }
                catch (_:Exception){
                }
            }

            Text(text = title, color = UbiAppStyle.styleSheet.melroRioTextColor, fontSize = 14.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
    }

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()){
            Text(stringResource(R.string.UbiSearchProvider_Section_ModEntries), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }

        // Number of rows needed to show all entries, four per row
        val listCount = modEntries.value.size
        // This is a ceiling division: 9 entries give (8/4)+1 = 3 rows, 8 entries give 2 rows, and
        // 0 entries give 0 rows.
        val rowCount = if (listCount % 4 == 0) listCount/4 else ((listCount-1)/4 + 1)
        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(0.dp, 10.dp), maxItemsInEachRow = 4) {
            // The loop walks rowCount*4 slots, but only indexes below the list size emit a cell,
            // so the last row may hold fewer than four.
            for (index in 0..< (rowCount * 4) ) {
                if (index < modEntries.value.size) {
                    // Each cell takes 24% of the width, so four cells with their padding fit in
                    // one row.
                    Box(Modifier.fillMaxWidth(0.24f).padding(4.dp),contentAlignment = Alignment.Center) {
                        BuildEntryItem(coroutineScope, modEntries.value[index])
                    }
                }
            }
        }
    }
}
