package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import androidx.compose.ui.geometry.Offset

/**
 * Long press handler of an option row
 */
internal class BuildOptionRowPressHandler(

    private val onLongPress: () -> Unit

) : (Offset) -> Unit {

    /**
     * The press position is ignored; any long press on the row triggers the same action.
     */
    override fun invoke(offset: Offset) = onLongPress()

}
