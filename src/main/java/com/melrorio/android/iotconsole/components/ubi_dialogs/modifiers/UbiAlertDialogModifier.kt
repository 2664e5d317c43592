/*
 * Shows the alert that UbiAlertsManager marks as current and feeds alert requests from the event
 * system into that manager. Compose collects the manager's alert list and draws the matching alert
 * with UbiAlertView. A background listener turns ShowAlert events into manager.show calls, which
 * the list flow then shows again here.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.modifiers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_dialogs.UbiAlertView
import com.melrorio.android.iotconsole.components.ubi_dialogs.events.UbiDialogEventWrapper
import com.melrorio.android.iotconsole.components.ubi_dialogs.managers.UbiAlertsManager
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UbiAlertDialogModifier {
    @Composable
    fun Compose() {
        val coroutineScope = rememberCoroutineScope()
        // The initial empty list means no alert is drawn until the flow emits.
        val alerts by UbiAlertsManager.flow.collectAsState(initial = listOf())

        // Only the first alert matching the manager's current one is shown.
        for (alert in alerts) {
            if (alert == UbiAlertsManager.current) {
                val title = alert.title
                val message = alert.message
                // A null onDismissText falls back to the localized OK string.
                val positiveButtonTitle = alert.onDismissText ?: stringResource(R.string.OK)
                UbiAlertView(title = title, message = message, btnCloseText = positiveButtonTitle) {
                    // hide runs before onDismiss, so the alert is already removed when its
                    // callback runs, and that callback runs off the main thread.
                    coroutineScope.launch(Dispatchers.IO) {
                        UbiAlertsManager.hide(alert)
                        alert.onDismiss()
                    }
                }
                break
            }
        }

        // The key never changes, so the collector starts once when Compose enters composition and
        // is cancelled when it leaves.
        LaunchedEffect(UbiEventSystem) {
            UbiEventSystem.events.collect { event ->
                when (event) {
                    is UbiDialogEventWrapper ->
                        when (val eventType = event.eventType) {
                            is UbiDialogEventWrapper.EventType.ShowAlert -> {
                                // Other dialog event types fall through to the empty branch and
                                // are ignored here.
                                UbiAlertsManager.show(eventType.ubiAlertDefinition)
                            }
                            else -> {}
                        }
                }
            }
        }
    }
}
