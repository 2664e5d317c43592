/*
 * Publishes the shown snack and a presented flag on two separate flows. The definition is always
 * sent before the flag, and hide sets them to null and false.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.managers

import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiSnackDefinition
import kotlinx.coroutines.flow.MutableSharedFlow

object UbiSnackManager {
    /**
     * Nothing is stored, so a collector learns the state only from emissions that happen after it
     * subscribes.
     */
    val current = MutableSharedFlow<UbiSnackDefinition?>()
    val isPresented = MutableSharedFlow<Boolean>()

    suspend fun show(definition: UbiSnackDefinition) {
        current.emit(definition)
        isPresented.emit(true)
    }

    suspend fun hide() {
        current.emit(null)
        isPresented.emit(false)
    }
}
