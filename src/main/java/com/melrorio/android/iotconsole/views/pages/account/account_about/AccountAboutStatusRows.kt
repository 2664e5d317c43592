/*
 * Composes two status rows for the account about page with the view's BuildRow: the current server
 * region and the global MQTT status. The region row carries a ShowSnackAction click action. The
 * MQTT row has no action and draws no bottom border.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.environments.UbiGlobalMQTTStatus

import kotlinx.coroutines.CoroutineScope

class AccountAboutStatusRows(
    private val view: UbiAccountAboutView,
    private val context: Context,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke() {
        val regionTitle = stringResource(R.string.Region)
        // The server label is either a literal string or a string resource id
        val regionText = UbiServer.current(context).label
            .let { label ->
                if (label is String) label else context.getString(label as Int)
            }

        // Tapping the region row shows the server's endpoint address.
        view.BuildRow(
            label = regionTitle,
            value = regionText,
            action = ShowSnackAction(
                scope, context
            )
        )

        val mqttStatusTitle = stringResource(R.string.GlobalMQTTStatus)

        // The safe call leaves the value null when ubiGlobalMQTTStatus is null, and BuildRow then
        // receives that null as the row value.
        val mqttStatusText = UbiGlobalMQTTStatus
            .ubiGlobalMQTTStatus
            ?.label(
                context
            )

        view.BuildRow(
            label = mqttStatusTitle,
            value = mqttStatusText,
            bottomBorderVisible = false
        )
    }
}
