/*
 * Adapts InputRow into a lazy-list item lambda, binding region, context and the shared row state
 * once, so each index renders its own row.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class InputRowItem(
    private val region: Region,
    private val mobileRows: MutableState<List<MobileRow>>,
    private val context: Context
):@Composable (LazyItemScope, Int)->Unit{
    @Composable
    override operator fun invoke(
        itemScope:LazyItemScope,
        index:Int
    ){
        // The index must lie within mobileRows.value, or the lookup throws.
        InputRow(
            context,
            mobileRows,
            index,
            region,
            mobileRows.value[index]
        )
    }
}
