/*
 * Calls the dismiss callback for a title bar drag only when the drag amount is positive; zero and
 * negative drags do nothing.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Handles title bar drags
 */
internal class TitleBarDismissHandler(

    private val onClickDismiss: () -> Unit

) : (PointerInputChange, Float) -> Unit {

    override fun invoke(change: PointerInputChange, dragAmount: Float) {

        /* test direction */
        if (dragAmount > 0f)

            onClickDismiss()

    }

}
