/*
 * Renders the modules sheet shown in a dialog from the home top bar. The constructor captures the
 * scope, context and callbacks, and invoke() lays out a bottom-anchored panel with rounded top
 * corners. A divider at the top closes the sheet through ModulesDropdownV2CloseAction(bar). Below
 * it, a three-column grid holds one item per entry of UbiHomeNavItem.ofCurrent(), and each item
 * gets the same shared callbacks.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.views.pages.home.UbiHomeNavItem
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is passed unchanged to the grid items or the close action, and height sizes both the
 * column and the grid.
 */
internal class UbiHomeViewTopBarModulesDropdownContent(
    private val height: Dp,
    private val bar: UbiHomeViewTopBar,
    private val currentHomeNavItem: UbiHomeNavItem,
    private val scope: CoroutineScope,
    private val onNavigate: (String) -> Unit,
    private val context: Context,
    private val onChangeRequest: suspend (UbiHomeNavItem) -> Unit,
    private val onSearchRequest: suspend (UbiSearchProviderPanelDataSheet) -> Unit,
) {

    /**
     * Must be composed inside a dialog, because the cast of the view's parent to
     * DialogWindowProvider throws ClassCastException under any other parent.
     */
    @Composable
    operator fun invoke() {
        // Anchor the hosting dialog window to the bottom of the screen.
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

        // Arrangement.Bottom stacks the divider and grid against the lower edge of the
        // fixed-height column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp
                    )
                )
                .height(height),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            UbiRoundDivider(
                mode = UbiRoundDividerMode.WithoutTitle,
                onClickDismiss = ModulesDropdownV2CloseAction(bar)
            )

            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .height(height)
                    .padding(horizontal = 6.dp, vertical = 12.dp)
            ) {
                // The count is read from ofCurrent() on each composition, and each cell receives
                // only its index, not the entry itself.
                items(count = UbiHomeNavItem.ofCurrent().size) {
                    UbiHomeViewTopBarModulesDropdownV2Item(
                        index = it,
                        currentHomeNavItem = currentHomeNavItem,
                        scope = scope,
                        onNavigate = onNavigate,
                        context = context,
                        bar = bar,
                        onChangeRequest = onChangeRequest,
                        onSearchRequest = onSearchRequest
                    )
                }
            }
        }
    }

}
