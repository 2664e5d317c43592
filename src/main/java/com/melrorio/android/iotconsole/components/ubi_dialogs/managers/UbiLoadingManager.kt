/*
 * Forwards loading definitions to collectors without storing them. hide sends
 * UbiLoadingDefinition.none instead of null, so late subscribers see nothing until the next call.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.managers

import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiLoadingDefinition
import kotlinx.coroutines.flow.MutableSharedFlow

object UbiLoadingManager {
    val flow = MutableSharedFlow<UbiLoadingDefinition>()

    suspend fun show(definition: UbiLoadingDefinition) = flow.emit(definition)
    suspend fun hide() = flow.emit(UbiLoadingDefinition.none)
}
