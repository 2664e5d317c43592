/*
 * Builds a drag callback that calls onClickDismiss on each positive (downward) delta, possibly
 * several times per drag.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import androidx.compose.ui.input.pointer.PointerInputChange

internal fun dismissOnPositiveDrag(onClickDismiss: () -> Unit): (PointerInputChange, Float) -> Unit =
    { _, delta ->
        if (delta > 0) {
            onClickDismiss()
        }
    }
