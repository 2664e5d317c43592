/*
 * The bottom navigation bar of the signed-in UI. It reads the current route from the back-stack
 * entry state it is given, so it redraws whenever that entry changes. It draws one item per tab in
 * the order UbiNavTabs.all returns them. The bar never navigates by itself: each tap passes a
 * route string to onNavigate.
 */
package com.melrorio.android.iotconsole.views.pages.authed

import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.views.pages.main.UbiNavTabs

/**
 * One item per tab of [UbiNavTabs.all]; the item whose route is the current inner destination is
 * selected, and a tap hands that tab's route to [onNavigate].
 */
@Composable
fun AuthedUiBottomBar(
    navBackStateEntry: State<NavBackStackEntry?>,
    onNavigate: (url: String) -> Unit,
) {
    val context = LocalContext.current
    // The route is null before any destination is shown, and then no item is selected.
    val currentRoute = navBackStateEntry.value?.destination?.route
    BottomNavigation(
        modifier = Modifier.testTag("AuthedUi_AuthedUiBottomBar"),
        backgroundColor = MaterialTheme.colors.background,
    ) {
        // Items are matched to the current destination by plain equality of the route strings. A
        // tab whose route differs from the destination's, even slightly, never shows as selected.
        UbiNavTabs.all(context).forEach { tab ->
            BottomNavigationItem(
                modifier = Modifier.testTag(tab.tag),
                selected = tab.route == currentRoute,
                onClick = { onNavigate(tab.route) },
                icon = { Icon(painter = painterResource(id = tab.icon), contentDescription = null) },
                label = { Text(text = stringResource(id = tab.title)) },
                selectedContentColor = colorResource(id = R.color.melroRioBlueColor),
                unselectedContentColor = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
            )
        }
    }
}
