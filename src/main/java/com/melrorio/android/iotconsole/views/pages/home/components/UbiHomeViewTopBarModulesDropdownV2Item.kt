/*
 * Renders one square tile of the modules dropdown grid and handles a tap on it. The tile takes its
 * nav item from UbiHomeNavItem.ofCurrent() by index and shows that item's icon and label, tinted
 * blue when the item equals currentHomeNavItem. A tap branches on the item's NavType: a default
 * item launches ModulesDropdownV2NavItemAction in the given scope, a route item passes its route
 * string to onNavigate, and an extended module opens the H5 page route with its encoded entry.
 * Every tap then hides the dropdown through bar.modulesDropdownV2IsPresentedFlow.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.extended_module.entryWithDefaultParams
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.NavType
import com.melrorio.android.iotconsole.views.pages.home.UbiHomeNavItem
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyGridItemScope.UbiHomeViewTopBarModulesDropdownV2Item(
    index: Int,
    currentHomeNavItem: UbiHomeNavItem,
    scope: CoroutineScope,
    onNavigate: (String) -> Unit,
    context: Context,
    bar: UbiHomeViewTopBar,
    onChangeRequest: suspend (UbiHomeNavItem) -> Unit,
    onSearchRequest: suspend (UbiSearchProviderPanelDataSheet) -> Unit,
) {
    // An index outside ofCurrent() throws here, during composition, where the click handler's try
    // does not reach.
    val nav = UbiHomeNavItem.ofCurrent()[index]
    // Remembered so the same source is kept across recompositions; with indication set to null
    // below, a tap shows no visual feedback.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .aspectRatio(1f)
            .padding(6.dp)
            .background(
                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                shape = RoundedCornerShape(8.dp),
            )
            .clickable(interactionSource = interactionSource, indication = null) {
                try {
                    when (val type = nav.type) {
                        is NavType.Default -> {
                            // Tapping the tile that is already current starts no action, yet the
                            // finally block still runs after this return, so the dropdown closes
                            // anyway.
                            if (nav == currentHomeNavItem) return@clickable
                            // launch returns at once, so exceptions thrown later inside the
                            // launched action are not caught by the surrounding try.
                            scope.launch(block = ModulesDropdownV2NavItemAction(onChangeRequest, nav, onSearchRequest))
                        }

                        is NavType.Route -> {
                            onNavigate(type.route.route)
                        }

                        is NavType.ExtendedModule -> {
                            val module = type.module
                            val label = module.localizedLabel
                            // The entry is form-encoded as UTF-8 so it fits into the route as a
                            // single field; for example, "a b/c" becomes "a+b%2Fc".
                            val entry = URLEncoder.encode(module.entryWithDefaultParams(context), StandardCharsets.UTF_8.toString())

                            onNavigate(UbiNavRoute.viewH5Page.urlVirtualField(label, entry))
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    // Runs after every branch, after the early return and after a caught
                    // exception, so any tap hides the dropdown.
                    bar.modulesDropdownV2IsPresentedFlow.value = false
                }
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The icon is only decoration, so it has no content description; its tint follows the
            // same equality check that the label colour uses.
            Icon(
                painter = painterResource(nav.icon),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = when (currentHomeNavItem) {
                    nav -> colorResource(R.color.melroRioBlueColor)
                    else -> UbiAppStyle.styleSheet.melroRioTextColor
                },
            )
        }
        // localizedLabel is either a string resource id or a String; any other type fails the cast
        // and shows an empty label.
        Text(
            text = when (val label = nav.localizedLabel) {
                is Int -> stringResource(label)
                else -> try {
                    label as String
                } catch (_: Exception) {
                    ""
                }
            },
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .padding(top = 6.dp, bottom = 12.dp),
            color = when (currentHomeNavItem) {
                nav -> colorResource(R.color.melroRioBlueColor)
                else -> UbiAppStyle.styleSheet.melroRioTextColor
            },
            textAlign = TextAlign.Center,
            maxLines = 3,
            style = TextStyle(
                fontSize = 12.sp
            ),
        )
    }
}
