/*
 * Wraps one dialog action as a UbiEventable value so it can travel as an event, with the action
 * and its payload held in eventType. Each show case carries its dialog definition, while the hide
 * cases carry little or no data; because both the wrapper and its cases are data types, two events
 * with equal contents compare equal.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.events

import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiAlertDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiConfirmDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiLoadingDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiPromptDefinition
import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiSnackDefinition
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventable

/**
 * Melrorio Dialog Event System Structure
 * */
data class UbiDialogEventWrapper(val eventType: EventType): UbiEventable {
    /**
     * Being sealed, a when over these cases can be exhaustive without an else branch.
     */
    sealed class EventType {
        /**
         * Alert Event Structure
         * */
        data class ShowAlert(val ubiAlertDefinition: UbiAlertDefinition) : EventType()

        /**
         * Confirm Event Structure
         * */
        data class ShowConfirm(val ubiConfirmDefinition: UbiConfirmDefinition) : EventType()

        /**
         * Prompt Event Structure
         * */
        data class ShowPrompt(val ubiPromptDefinition: UbiPromptDefinition) : EventType()

        /**
         * Loading Event Structure
         * */
        data class ShowLoading(val ubiLoadingDefinition: UbiLoadingDefinition) : EventType()

        /**
         * Its field is a var, so its equals and hashCode results change if hide is reassigned.
         */
        data class HideLoading(var hide: String) : EventType()

        data class ShowSnack(val ubiSnackDefinition: UbiSnackDefinition): EventType()

        /**
         * A single shared instance with no payload.
         */
        data object HideSnack : EventType()
    }
}
