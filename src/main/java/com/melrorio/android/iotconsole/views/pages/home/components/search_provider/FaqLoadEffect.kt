/*
 * Suspend effect that loads the FAQ list from UbiFAQService and, only on success, stores the list
 * and sizes the grid height to match it.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.entities.faq.UbiFAQItem
import com.melrorio.android.iotconsole.entities.faq.UbiFAQService
import kotlinx.coroutines.CoroutineScope

/**
 * 常見問答 資料讀取
 *
 * 從 UbiFAQService 取得資料
 * 並更新兩個需要被更新的 State
 *
 *
 */
class FaqLoadEffect(
    private val context: Context,
    private val faqs: MutableState<List<UbiFAQItem>>,
    private val lazyVerticalGridHeight: MutableState<Dp>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // 讀取失敗時不更新 State
        val items: List<UbiFAQItem>? = try {
            // Any Exception thrown by the service call becomes null here.
            UbiFAQService.list(context = context)
        } catch (e: Exception) {
            null
        }
        if (items != null) {
            faqs.value = items
            // Height is 30 dp per item, e.g. 4 items give 120 dp and an empty list gives 0 dp.
            lazyVerticalGridHeight.value = 30.dp * faqs.value.size
        }

    }
}
