/*
 * Deletes the selected SIM card after the user confirms. A confirmed delete shows a loading
 * dialog, runs the delete on the IO dispatcher, shows a success snackbar and broadcasts
 * SIMCardsChanged. A refusal throws UbiError.UserCancelled, which the catch ignores; other
 * exceptions are shown as errors. The finally block always hides the loading dialog and clears the
 * selection.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.entities.sim_card.delete
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun deleteSimCardsFlow(context: Context, simCards: List<UbiSIMCard>, selectedItemIndex: MutableState<Int?>) {
    try {
        // A null selection or an out-of-range index throws here, and the catch then shows it as an
        // error.
        val card = simCards[selectedItemIndex.value!!]
        val message = context.getString(R.string.UbiSIMCard_Operation_Delete_Confirm, card.computedLabel)
        val title = context.getString(R.string.Confirm)
        // Dialog title and the last option keep their defaults
        val ok = UbiApp.singleton.dialogEventDispatcher.showConfirm(message = message, okButtonText = title)
        if (ok.not()) {
            throw UbiError.UserCancelled
        }
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500L)
        // Only the delete leaves the caller's dispatcher; the dialog, snackbar and event calls
        // around it stay where the flow was started.
        withContext(Dispatchers.IO) {
            simCards[selectedItemIndex.value!!].delete(context)
        }
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.UbiSIMCard_Operation_Delete_Success))
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.SIMCardsChanged)
    } catch (e: Exception) {
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.hideLoading()
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
        // This also runs on cancel, so the item is deselected however the flow ends.
        selectedItemIndex.value = null
    }
}
