/*
 * Shows a channel's rules list, or a loading placeholder while reloadCounter is zero or rules is
 * null. The list content gets popupMenuIndex as its selected index, and while that index is set, a
 * popup with RuleItemContent for that rule is placed beside the matching visible row. The system
 * confirmations provider is composed after either branch, so confirmations also show during
 * loading.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.rule.getDefaultRules

import kotlinx.coroutines.CoroutineScope

@Composable
fun UbiChannelRulesViewContent(
    channel: UbiChannel,
    scope: CoroutineScope,
    context: Context,
    onNavigate: (String) -> Unit,
    systemConfirmationsProviderState: State<UbiSystemConfirmationsProviderState>
) {
    if (reloadCounter.value == 0 || rules.value == null) {
        UbiLoadingPlaceHolderView()
    } else {
        // Index of the rule whose popup menu is open; null means no popup. Both the list content
        // and the popup's dismiss handler write it.
        val popupMenuIndex = remember { mutableStateOf<Int?>(null) }
        // Kept so the popup can read the rows' on-screen positions from this state's layout info.
        val rulesListState = rememberLazyListState()

        val density = LocalDensity.current
        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        val screenHeight = LocalConfiguration.current.screenHeightDp.dp

        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            state = rulesListState,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            // Remembered: the popup below reads the list's layout info during composition, and a
            // new content object on each pass would lay the list out again, without end.
            content = remember(channel, scope, context, onNavigate) {
                UbiChannelRulesLazyContent(
                    channel = channel,
                    scope = scope,
                    context = context,
                    onNavigate = onNavigate,
                    selectedItemIndex = popupMenuIndex
                )
            }
        )

        popupMenuIndex.value?.let { index ->
            val item = rulesListState.layoutInfo.visibleItemsInfo.find {
                val defaultRules = rules.value!!.getDefaultRules()
                // List position is the rule index shifted past one row plus every default rule;
                // for example, index 0 with 3 default rules matches list item 4.
                return@find it.index == index + 1 + defaultRules.size
            }
            item?.let {
                // Popup top is the row's pixel offset plus 50 pixels; for example, a row at 1450
                // pixels gives 1500.
                val offsetPopupY = density.run { it.offset.toDp().toPx() }.toInt() + 50
                // The popup's left edge sits at the horizontal middle of the screen, in pixels.
                val offsetPopupX = density.run { (screenWidth / 2).toPx() }.toInt()

                // Near the bottom of the screen the popup is moved up a little
                val diff = density.run { (screenHeight).toPx() }.toInt() - offsetPopupY

                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(x = offsetPopupX,
                        y = if (diff <= 500) offsetPopupY - 60 else offsetPopupY
                    ),
                    onDismissRequest = { popupMenuIndex.value = null },
                    content = { RuleItemContent(popupMenuIndex, scope, context, index)() }
                )
            }
        }
    }

    UbiSystemConfirmationsProvider(systemConfirmationsProviderState.value)
}
