/*
 * Shows the user's SIM cards as a scrolling list narrowed by the search sheet, with a small action
 * popup for one selected card. A launched effect recomputes the filtered list whenever the search
 * pattern, the filter type or the card list changes. It stores the result in remembered state, and
 * the list rendering reads that state. Rows are drawn through SimCardItemContent, which receives
 * the shared selected-index state; a non-null index opens a popup placed by the selected row's
 * offset. The popup offers a delete action for cards the user owns and an unfollow action for the
 * rest, and both receive that same selected-index state.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet

/**
 * Nothing is drawn until the first filtering pass has run, because the filtered list starts as
 * null; onSearchChange receives a rebuilt sheet on every pass, before the filtering.
 */
@Composable
fun UbiSIMCardsListView(
    simCards: List<UbiSIMCard>,
    sheet: UbiSearchProviderPanelDataSheet = UbiSearchProviderPanelDataSheet.empty,
    onNavigate: (String) -> Unit,
    onSearchChange: (UbiSearchProviderPanelDataSheet) -> Unit,
) {

    val dataSheet = sheet
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Null means no pass has run yet, which is distinct from an empty result; an empty result
    // shows the empty-list content instead.
    val filteredSIMCards = remember { mutableStateOf<List<UbiSIMCard>?>(null) }
    val selectedItemIndex = remember { mutableStateOf<Int?>(null) } // 用这个变量来控制 Popup 显示和位置

    // Reruns on a new pattern, filter type or card list; a change to other sheet fields alone does
    // not restart it.
    LaunchedEffect(dataSheet.pattern, dataSheet.filterType, simCards) {
        // The rebuilt sheet is handed to the caller, while the filtering below still reads the
        // dataSheet captured by this composition.
        onSearchChange(dataSheet.remakeSearch(context, UbiSearchProviderPanelDataSheet.DataSheetType.SIMCards(simCards)))
        val filteredItems: List<UbiSIMCard>
        // Trimming makes a whitespace-only pattern count as no pattern, so "  " falls through to
        // the filter-only branch.
        val pattern: String = dataSheet.pattern.trim()
        filteredItems = if (pattern != "") {
            // 按 ICCID、通道 ID 或通道名称匹配
            var filter: List<UbiSIMCard> = simCards.filter { simCard ->
                val id: String = simCard.data.iccid ?: ""
                // A missing ICCID, channel ID or name becomes an empty string, which contains no
                // non-empty pattern, so such fields never match.
                val channelId: String = simCard.data.channelId ?: ""
                val channelName: String = simCard.data.channelName ?: ""
                // Matching is a case-insensitive substring test on any of the three fields; for
                // example, the pattern "abc" matches the channel name "My ABC Gateway".
                id.contains(pattern, true)
                        || channelId.contains(pattern, true)
                        || channelName.contains(pattern, true)
            }
            // The status filter applies only when the sheet marks a filter as applied and its type
            // is the SIM-card variant; any other filter type leaves the pattern matches unchanged.
            if (dataSheet.isAppliedFilter && dataSheet.filterType is UbiSearchProviderPanelDataSheet.FilterType.SIMCards) {
                val filterTypeConcrete = dataSheet.filterType.states
                // If no option is checked, any() is false for every card, so an applied filter
                // with nothing checked yields an empty list.
                val checkedOptions: List<UbiSearchProviderPanelDataSheet.LabelValueOption> = filterTypeConcrete.filter { it.checked }
                filter = filter.filter { z: UbiSIMCard ->
                    checkedOptions.any {
                        // A card passes when its computed status key equals the value of at least
                        // one checked option.
                        it.value == z.computedStatus.inAppKey
                    }
                }
            }
            filter
        } else {//如果没有pattern
            // This is the same status filter as above, applied to the full card list when there is
            // no pattern.
            if (dataSheet.isAppliedFilter && dataSheet.filterType is UbiSearchProviderPanelDataSheet.FilterType.SIMCards) {
                val filterTypeConcrete = dataSheet.filterType.states
                val checkedOptions: List<UbiSearchProviderPanelDataSheet.LabelValueOption> = filterTypeConcrete.filter { it.checked }//这里的 it 是 filterState。也就是说 z 是 simCard
                simCards.filter { z: UbiSIMCard ->
                    checkedOptions.any {
                        it.value == z.computedStatus.inAppKey
                    }
                }
            } else simCards //如果没有pattern和没有配置过滤器
        }
        // Writing the state triggers recomposition, so the list below reflects the last completed
        // pass.
        filteredSIMCards.value = filteredItems
    }

    val listState = rememberLazyListState()
    // Read once into a local so that the null check, the empty check and the popup lookup all see
    // the same list.
    val cards = filteredSIMCards.value
    if (cards != null) {
        if (cards.isEmpty()) {  //如果筛选后的 SIM 卡列表为空
            // The empty branch reuses the same scroll state and centers whatever
            // SimCardsLazyColumnContent emits.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = SimCardsLazyColumnContent,
            )
        } else {//如果筛选后的 SIM 卡列表不为空
            val density: Density = LocalDensity.current
            val configuration: Configuration = LocalConfiguration.current
            // Both screen sizes come from the current configuration in dp and are used only to
            // place the popup.
            val screenWidth: Dp = configuration.screenWidthDp.dp // 获取屏幕宽度
            val screenHeight: Dp = configuration.screenHeightDp.dp // 获取屏幕高度


            LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                // Each row gets the shared selectedItemIndex, which is the only link between a row
                // and the popup below.
                items(cards.size) { index: Int ->
                    SimCardItemContent(
                        context,
                        cards,
                        onNavigate,
                        selectedItemIndex,
                    ).content(this, index)
                }
            }

            // 用一个 Popup 来显示菜单
            val index = selectedItemIndex.value
            // The popup is drawn only while an index is selected and that row is among the visible
            // laid-out items; scrolling the row off screen hides the popup without clearing the
            // index.
            if (index != null) {
                val visibleItemsInfo: List<LazyListItemInfo> =
                    listState.layoutInfo.visibleItemsInfo
// 获取选中项的信息
                val selectedItem: LazyListItemInfo? =
                    visibleItemsInfo.firstOrNull { it.index == index }
// 选中项可见时才显示菜单
                if (selectedItem != null) {
// 计算菜单的 x 和 y 偏移量（但这个偏移量的单位是 px）
                    val menuXOffset: Dp = screenWidth / 2

                    // The horizontal start is half the screen width, converted to whole pixels
                    // because IntOffset is in px.
                    val menuXOffsetInt: Int = with(density) { menuXOffset.toPx().toInt() }
                    // The row offset is already in px, so the dp round trip returns px; the added
                    // 50 px places the menu below the row's top edge.
                    var menuYOffsetInt: Int =
                        with(density) { selectedItem.offset.toDp().toPx().toInt() } + 50 // 菜单放在选中项下方

                    val screenHeightInt: Int = with(density) { screenHeight.toPx().toInt() }
                    val diff: Int = screenHeightInt - menuYOffsetInt

                    // Near the bottom the menu is raised by 60 px. With a 1600 px screen and a row
                    // at 1200 px, y becomes 1250 and diff is 350, so y ends at 1190. A row at 200
                    // px gives 250, and y stays there.
                    if (diff <= 500) {
                        menuYOffsetInt -= 60
                    }


                    // Remembered per state object so the same lambda is reused across
                    // recompositions; it clears the selection, which removes the popup.
                    val cancelPopup = remember(selectedItemIndex) {
                        {
// 点击空白区域关闭菜单
                            selectedItemIndex.value = null
                        }
                    }

                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(menuXOffsetInt, menuYOffsetInt), // 设置菜单位置
                        onDismissRequest = cancelPopup // 点击空白区域关闭菜单
                    ) {
// 菜单显示内容，包含“删除”或“取消收藏”选项
                        Box(
                            modifier = Modifier
                                .size(150.dp, 48.dp)
                                .border(
                                    BorderStroke(
                                        0.6.dp, MaterialTheme.colors.onSurface.copy(
                                            alpha = 0.12f
                                        )
                                    ),
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .background(
                                    UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                                    shape = RoundedCornerShape(8.dp)
                                )
                                .clickable(onClick = remember(selectedItemIndex) {
                                    {
                                        // Clicking the menu box clears the selection, which closes
                                        // the popup just as a dismiss does.
                                        selectedItemIndex.value = null
                                    }
                                }),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Re-read inside the popup content so that a cleared selection renders
                            // nothing instead of indexing with a stale value.
                            val lastIndex = selectedItemIndex.value
                            if (lastIndex != null) {
                                // The index refers to positions in cards, the same filtered list
                                // the rows were built from.
                                val currentSimCard = cards[lastIndex]
                                // Owners get the trash icon wired to DeleteSimCardsAction, and
                                // other cards get unfollow; both actions receive the scope, the
                                // context, the list and the selection state.
                                if (currentSimCard.isOwner) {
                                    Column {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(48.dp)
                                                .clickable(
                                                    onClick = DeleteSimCardsAction(
                                                        coroutineScope,
                                                        context,
                                                        cards,
                                                        selectedItemIndex
                                                    )
                                                ),
                                            horizontalArrangement = Arrangement.Center,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // trash icon
                                            Icon(
                                                painter = painterResource(id = R.drawable.trash),
                                                contentDescription = null,
                                                modifier = Modifier.size(30.dp),
                                                tint = colorResource(id = R.color.melroRioMutedColor),
                                            )
                                        }
                                    }
                                } else {
                                    // The non-owner branch mirrors the owner layout, with only the
                                    // action and the icon changed.
                                    Column {
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(48.dp)
                                                .clickable(
                                                    onClick = SimCardUnfollowAction(
                                                        coroutineScope,
                                                        context,
                                                        cards,
                                                        selectedItemIndex
                                                    )
                                                ),
                                            horizontalArrangement = Arrangement.Center,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // star.slash.fill icon
                                            Icon(
                                                painter = painterResource(id = R.drawable.star_slash_fill),
                                                contentDescription = null,
                                                modifier = Modifier.size(30.dp),
                                                tint = colorResource(id = R.color.melroRioMutedColor),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
