/*
 * Renders one dropdown row per menu item, each showing the item's label text and icon in the theme
 * text color, with dividers between rows. Clicking a row first collapses the menu through the
 * shared expanded state, then launches the item's suspend action in the given coroutine scope.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.menu

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.UbiChannelPageMenuDropdownItems(
    menuItems: List<UbiChannelPageMenuItem>,
    scope : CoroutineScope,
    expandedState: MutableState<Boolean>
){
    // Build UbiChannel Page's Additional ContextAction Menu Dropdown Items
    menuItems.forEachIndexed { index, item ->
        DropdownMenuItem(
            onClick = {
                // Close UbiChannel Page's Additional ContextAction Menu
                expandedState.value = false

                // Run UbiChannel Page's Additional ContextAction Menu Item Action
                scope.launch {
                    // The action is a suspend call, so it needs a coroutine; launching it lets the
                    // click return at once, and the menu is already closed by then.
                    buildMenuItemAction(item)
                }
            }
        ){
            Text(
                text = stringResource(item.label),
                color = UbiAppStyle.styleSheet.melroRioTextColor
            )
            // The weighted spacer takes the remaining row width, which pushes the icon to the far
            // end of the row.
            Spacer(Modifier.weight(1f))
            Icon(
                painter = painterResource(item.icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = UbiAppStyle.styleSheet.melroRioTextColor
            )
        }

        // Dividers go only between rows: with three items, indices 0 and 1 each get one and index
        // 2 gets none.
        if (index < menuItems.size - 1) {
            Divider()
        }
    }
}
