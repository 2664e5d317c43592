/*
 * Confirms and unfollows the currently selected SIM card, packaged as a no-argument function
 * object that can be passed as a click handler. Invoking it launches a coroutine in the given
 * scope, which reads the selected index and asks the user to confirm. It then shows a loading
 * indicator and calls unfollowSimCard on the IO dispatcher. Finally it shows a success snack and
 * broadcasts SIMCardsChanged. The shared selectedItemIndex must be non-null at invocation and is
 * reset to null in the finally block whatever the outcome.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCard
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SimCardUnfollowAction (private val scope: CoroutineScope,
                                     private val context: Context,
                                     private val simCards: List<UbiSIMCard>,
                                     private val selectedItemIndex: MutableState<Int?>): () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val dialogEventDelegate = UbiApp.singleton.dialogEventDispatcher
                // If nothing is selected this throws a NullPointerException, which the catch block
                // below reports through showError.
                val index = selectedItemIndex.value!!
                val message = context.getString(R.string.UbiSIMCard_Operation_Unfollow_Confirm,
                    simCards[index].computedLabel)
                // Title and the last option keep their defaults
                val confirmed = dialogEventDelegate.showConfirm(
                    message = message, okButtonText = context.getString(R.string.Confirm))

                if (!confirmed) {
                    // Declining is signalled as UserCancelled so that the catch block can skip the
                    // error dialog.
                    throw UbiError.UserCancelled
                }

                UbiApp.singleton.dialogEventDispatcher.showLoading()
                delay(500)
                withContext(Dispatchers.IO) {
                    unfollowSimCard(simCards, context, selectedItemIndex)
                }
                UbiApp.singleton.dialogEventDispatcher.showSnack(
                    context.getString(R.string.UbiSIMCard_Operation_Unfollow_Success))

                UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.SIMCardsChanged)

            }
            catch (e: Exception) {
                if (e !is UbiError.UserCancelled) {
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                    UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                }
            }
            finally {
                // This runs after success, cancellation or error, so the loading indicator is
                // dismissed and the selection is cleared every time.
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                selectedItemIndex.value = null
            }
        }
    }

}
