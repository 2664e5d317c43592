/*
 * Shows a full-screen web portal whose address is built once when the view first enters
 * composition. The URL starts empty, and a launched effect fills it from the current server, the
 * resolved light or dark scheme, the first configured locale and the auth token. The URL state is
 * then passed, along with a remembered page state, to the web view.
 */
package com.melrorio.android.iotconsole.views.pages.h5_discovery

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewV3
import com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine.UbiH5State
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.getUbiLangCodeCnEn
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme

@Composable
fun UbiH5DiscoveryView() {
    val context = LocalContext.current
    // The URL starts empty until the effect assigns it, and because it is state, the composition
    // can react when it changes.
    val h5Url = remember { mutableStateOf("") }
    val h5State = remember { UbiH5State() }

    // With a Unit key the block runs once per entry into composition and is not restarted on
    // recomposition.
    LaunchedEffect(key1 = Unit) {
        val server = UbiServer.current(context)
        val selectedScheme = UbiColorScheme.singleton.selectedColorScheme
        val systemDark = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // If the selection is System and night mode is on, the result is "dark". System with night
        // mode off, or any selection other than Dark, gives "light".
        val scheme =
            if (selectedScheme == UbiColorScheme.Scheme.Dark ||
                (selectedScheme == UbiColorScheme.Scheme.System && systemDark)) "dark" else "light"
        // Only the first locale in the configuration list is used.
        val locale = context.resources.configuration.locales.get(0)
        val locale_code = locale.getUbiLangCodeCnEn()
        val token = UbiAuthService.shared().token
        h5Url.value = server.makePortalUrl(scheme, locale_code, token)
    }


    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        UbiWebViewV3(
            h5Url,
            h5State,
            { },
            { })
    }
}
