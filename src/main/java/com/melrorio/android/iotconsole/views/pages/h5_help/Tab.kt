/*
 * Defines the help page's tabs, each with a localized label, a visibility rule and a composable
 * page. View builds the tab's URL from the current server, the theme, the language and the shared
 * auth token. It passes that URL, wrapped in state, and a new H5 state to UbiWebViewV3 with empty
 * callbacks.
 */
package com.melrorio.android.iotconsole.views.pages.h5_help

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewV3
import com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine.UbiH5State
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.auth.UbiAuthService

enum class Tab {
    News,
    Help,
    Ticket,
    OnlineService;

    /**
     * Strings are resolved through the given Context, so the label follows that context's locale.
     */
    fun label(context: Context) = when (this) {
        News -> context.getString(R.string.Discovery_News)
        Help -> context.getString(R.string.Discovery_Help)
        Ticket -> context.getString(R.string.Discovery_Ticket)
        OnlineService -> context.getString(R.string.Discovery_OnlineService)
    }

    // Tickets are hidden for the China region; online service is never offered.
    fun isAvailable(context: Context) = when (this) {
        Tab.Ticket -> {
            // The region is read from the current server on each call, so the result can change
            // when the server changes.
            if (UbiServer.current(context).isRegionChina()) {
                false
            } else {
                true
            }
        }

        Tab.OnlineService -> {
            false
        }

        else -> {
            true
        }
    }

    @Composable
    fun View(theme: String, lang: String) {
        val context = LocalContext.current
        // The H5 state is created once per composition of this view and survives recompositions.
        val state = remember { UbiH5State() }

        when (this) {
            News -> {
                // remember has no keys, so a later change of theme, lang or token does not rebuild
                // the URL while this view stays composed.
                val url = remember { mutableStateOf(UbiServer.current(context).makeNewsUrl(theme, lang, UbiAuthService.shared().token)) }
                UbiWebViewV3(url, state, {}, {})
            }
            Help -> {
                val url = remember { mutableStateOf(UbiServer.current(context).makeHelpUrl(theme, lang, UbiAuthService.shared().token)) }
                UbiWebViewV3(url, state, {}, {})
            }
            Ticket -> {
                val url = remember { mutableStateOf(UbiServer.current(context).makeTicketsUrl(theme, lang, UbiAuthService.shared().token)) }
                UbiWebViewV3(url, state, {}, {})
            }
            OnlineService -> {
                val url = remember { mutableStateOf("https://tawk.to/chat/YOUR_PROPERTY_ID/YOUR_WIDGET_ID") }
                UbiWebViewV3(url, state, {}, {})
            }
        }
    }
}
