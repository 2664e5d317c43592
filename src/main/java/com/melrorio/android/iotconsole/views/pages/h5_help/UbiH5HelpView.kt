/*
 * Shows a tabbed help screen: a row of buttons picks a tab, and the area below shows a web page
 * for that tab. On first composition, a one-time effect asks UbiAuthService for the help-center
 * and documents modules, then sets isReady. The page area is composed only after that.
 * UbiH5HelpView derives a theme string from the selected color scheme and a language code from the
 * device locale. BuildTabView builds the tab's URL from the current server, that theme and
 * language, and the auth token, then hands it to UbiWebViewV3.
 */
package com.melrorio.android.iotconsole.views.pages.h5_help

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewV3
import com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine.UbiH5State
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.extensions.getUbiLangCodeCnEn
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiH5HelpView() {
    val ctx = LocalContext.current
    // News is shown first; a button click replaces it, which recomposes both the row and the page
    // area.
    var currentTab by remember { mutableStateOf(Tab.News) }
    var isReady by remember { mutableStateOf(false) }
    var helpCenterModule by remember { mutableStateOf<UbiExtendedModule?>(null) }
    var documentsModule by remember { mutableStateOf<UbiExtendedModule?>(null) }
    // Computed once from the first locale of the device configuration and kept while this view
    // stays composed, so a later locale change is not picked up here.
    val lang by remember {
        mutableStateOf(
            ctx.resources.configuration.locales.get(0).getUbiLangCodeCnEn()
        )
    }
    val colorScheme = UbiColorScheme.singleton
    // Keyed on Unit, so it runs once when the view enters composition; isReady becomes true only
    // after both module calls have returned.
    LaunchedEffect(key1 = Unit) {
        helpCenterModule = UbiAuthService.shared().helpCenterModule(ctx)
        documentsModule = UbiAuthService.shared().documentsModule(ctx)
        isReady = true
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.Companion
                .heightIn(min = 40.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Only tabs whose isAvailable returns true get a button; weight(1f) splits the row
            // evenly among them, so three available tabs each take a third of the width.
            Tab.entries.forEachIndexed { _, item ->
                if (item.isAvailable(ctx)) {
                    TextButton(
                        onClick = {
                            currentTab = item
                        },
                        modifier = Modifier
                            .weight(1.0f),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = UbiAppStyle.styleSheet.melroRioBackgroundColor,
                            contentColor = if (item == currentTab) {
                                // The selected tab's label uses the blue color resource; every
                                // other label uses the style sheet's text color.
                                colorResource(id = R.color.melroRioBlueColor)
                            } else {
                                UbiAppStyle.styleSheet.melroRioTextColor
                            }
                        )
                    ) {
                        Text(
                            text = item.label(ctx),
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
        Divider()
        // Maps the chosen scheme to the string put into the URL; System follows the device, so
        // System on a dark-mode device yields "dark".
        val theme = when (colorScheme.selectedColorScheme) {
            UbiColorScheme.Scheme.System -> {
                if (isSystemInDarkTheme()) {
                    "dark"
                } else {
                    "light"
                }
            }

            UbiColorScheme.Scheme.Light -> {
                "light"
            }

            UbiColorScheme.Scheme.Dark -> {
                "dark"
            }
        }
        if (isReady) {
            BuildTabView(currentTab, theme, lang)
        }
    }
}

@Composable
fun BuildTabView(tab: Tab, theme: String, lang: String) {
    val ctx = LocalContext.current
    // One H5 state is remembered for this view and passed to whichever tab's web view is shown.
    val h5State = remember { UbiH5State() }

    // Each branch is its own composition group, so switching tabs gives the new branch a freshly
    // remembered URL. The remember has no key, so while a branch stays shown, its URL remains the
    // one built when it first composed, even if theme, lang or the token change.
    when (tab) {
        Tab.News -> {
            val urlStr = UbiServer.current(ctx)
                .makeNewsUrl(theme, lang, UbiAuthService.shared().token)
            val urlState = remember { mutableStateOf(urlStr) }
            UbiWebViewV3(urlState, h5State, {}, {})
        }

        Tab.Help -> {
            val urlStr = UbiServer.current(ctx)
                .makeHelpUrl(theme, lang, UbiAuthService.shared().token)
            val urlState = remember { mutableStateOf(urlStr) }
            UbiWebViewV3(urlState, h5State, {}, {})
        }

        Tab.Ticket -> {
            val urlStr = UbiServer.current(ctx)
                .makeTicketsUrl(theme, lang, UbiAuthService.shared().token)
            val urlState = remember { mutableStateOf(urlStr) }
            UbiWebViewV3(urlState, h5State, {}, {})
        }

        Tab.OnlineService -> {
            val urlStr = UbiServer.current(ctx)
                .makeTawkUrl(theme, lang, UbiAuthService.shared().token)
            val urlState = remember { mutableStateOf(urlStr) }
            UbiWebViewV3(urlState, h5State, {}, {})
        }

        else -> {}
    }
}
