/*
 * Shows a bottom-anchored sheet of sort options inside a dialog: a title row, one row per
 * SortingOrder entry, and a cancel row. The constructor holds the coroutine scope, context,
 * selected-order state, preference key and sheet-visibility state, and hands them unchanged to
 * every option row and the cancel row. invoke() must run as the content of a Compose Dialog,
 * because it reads the dialog window from the hosting view.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context
import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.datastore.preferences.core.Preferences
import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope

/**
 * Compose 内容：排序选项底部抽屉实现。
 *
 * 职责：
 * - 使用 View 窗口的 parent (DialogWindowProvider) 设置底部对齐，实现贴底 Sheet 风格。
 * - 提供顶部标题项、各排序选项行（BuildSortingOrderItem）以及底部取消项（SortingCancelItem）。
 *
 * 注意：
 * - 调用方需在 Dialog 内容中调用 invoke()。
 */
internal class SortingOrderDialogContent(
  private val scope: CoroutineScope,
  private val context: Context,
  private val sortingOrderState: MutableState<SortingOrder>,
  private val preferenceKey: Preferences.Key<String>,
  private val isPresentedSortingOrderState: MutableState<Boolean>
) {

  /**
   * Each recomposition re-applies the window gravity and rebuilds the list from
   * SortingOrder.entries.
   */
  @Composable
  operator fun invoke() {
    /**
     * 将当前 Dialog 的 window 设置为底部对齐，使其贴底显示。
     */
    val view = LocalView.current.parent
    // The cast throws ClassCastException when the parent view is not a DialogWindowProvider, which
    // is what happens outside a Dialog.
    val window = (view as DialogWindowProvider).window
    window.setGravity(Gravity.BOTTOM)

    /**
     * 根据排序项数量计算整体高度（每项高度统一，顶部与底部额外预留一项高度）。
     */
    val allOptionsHeight = (SortingOrder.entries.size + 2) * 56

    // The fixed height is entries plus two rows at 56dp each: with four entries, (4 + 2) * 56 =
    // 336dp.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .height(allOptionsHeight.dp),
      verticalArrangement = Arrangement.Bottom,
      horizontalAlignment = Alignment.Start
    ) {
      Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The rounded background is drawn behind the whole list, so the title, options and cancel
        // row share one card.
        Box(
          modifier = Modifier
            .fillMaxSize()
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(16.dp)),
          contentAlignment = Alignment.TopStart
        ) {
          // If rows take more space than the computed height, the lazy list scrolls instead of
          // clipping.
          LazyColumn(
            modifier = Modifier
              .fillMaxSize()
          ) {
            /**
             * 顶部标题项。
             */
            // This top item fills one of the two extra rows counted in allOptionsHeight.
            item(content = ComposableSingletonsUbiMyChannelsView.lambda1)
            /**
             * 逐项渲染每个排序选项（BuildSortingOrderItem）。
             */
            items(SortingOrder.entries.toTypedArray().size) {
              // Index it selects entries in declaration order, so the rows follow the enum's
              // order.
              BuildSortingOrderItem(
                coroutineScope = scope,
                context = context,
                sortingOrderState = sortingOrderState,
                preferencesKey = preferenceKey,
                isPresentedSheetState = isPresentedSortingOrderState,
                sortingOrder = SortingOrder.entries.toTypedArray()[it]
              )
            }

            /**
             * 底部取消项。
             */
            item {
              // This row fills the second extra row counted in the height.
              SortingCancelItem(scope = scope, isPresentedSortingOrder = isPresentedSortingOrderState)
            }
          }
        }
      }
    }
  }
}
