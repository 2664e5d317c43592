/*
 * Builds the alpha channel row of the account about page. Its composable invoke reads the shared
 * Boolean state, renders it as marked-up value text, and passes the title, subtitle and a toggle
 * action to the view's BuildRow. The toggle gets the same MutableState, so whatever it writes is
 * what this row shows.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.extensions.emoji
import com.melrorio.android.iotconsole.extensions.string.markdownToAttributed

import kotlinx.coroutines.CoroutineScope

class AccountAboutAlphaChannelRow(
    private val view: UbiAccountAboutView,
    private val isAlphaChannel: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val appLocalSettings: UbiAppLocalSettings,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        val alphaChannelTitle = "🐞 Alpha Channel"
        val alphaChannelSubtitle =
            "This option is only available in development mode." +
                    " Only affects extended modules/products currently."
        // Reading isAlphaChannel.value during composition subscribes this row to the state, so any
        // write to it, including one made through the toggle, recomposes the row with fresh text.
        val alphaChannelInfo = isAlphaChannel.value.emoji
            .markdownToAttributed()

        view.BuildRow(
            label = alphaChannelTitle,
            value = alphaChannelInfo,
            description = alphaChannelSubtitle,
            bottomBorderVisible = false,
            action = AccountAboutAlphaChannelToggle(
                scope = scope,
                appLocalSettings = appLocalSettings,
                context = context,
                isAlphaChannel = isAlphaChannel
            )
        )
    }
}
