/*
 * Lays out the account About page as one vertically scrolling column: a layered logo, the app
 * version, link and status sections, a debug-only alpha-channel switch, and a China-only licence
 * footer. The caller supplies the coroutine scope, context, settings and states, and they are
 * passed down to the row builders. Each `AboutRowsContent`, `AccountAboutStatusRows` and
 * `AccountAboutAlphaChannelRow` call returns a value that is invoked at once with `()`, inside its
 * `UbiSectionBox`. The same `webViewState` goes to the link rows and to `UbiWebViewModifier`,
 * which comes after the column.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.components.ubi_section_box.UbiSectionBox
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewModifier
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.UbiAppInfoService
import com.melrorio.android.iotconsole.services.utils.AppEnvironment
import com.melrorio.android.iotconsole.services.utils.env
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scaffold content of the account "About" page.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun UbiAccountAboutView.ComposeContent(
    innerPaddings: PaddingValues,
    context: Context,
    scope: CoroutineScope,
    webViewState: State<UbiWebViewState>,
    isAlphaChannel: MutableState<Boolean>,
    appLocalSettings: UbiAppLocalSettings,
    icpLicense: String,
    interactionSource: MutableInteractionSource,
) {
    // Modifier order matters here. The scaffold's `innerPaddings` are applied outside the scroll,
    // so content never scrolls under the bars. The inner 20dp is applied inside `verticalScroll`,
    // so it scrolls with the content.
    Column(modifier = Modifier
        .padding(innerPaddings)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box is 160dp tall. After the 20dp top padding, 140dp is left for the logo images.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .padding(top = 20.dp),
        ) {
            // The first, black-tinted copy of the logo. It is drawn first, so it sits behind the
            // second copy.
            Image(
                painter = painterResource(R.drawable.logo_no_bg),
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // `graphicsLayer` scaling changes only drawing, not layout. Both images
                        // still measure to the full box. This one draws at 80% and the other at
                        // 110%, both scaled about the centre.
                        this.scaleX = 0.8f
                        this.scaleY = 0.8f
                    },
                contentScale = ContentScale.Fit,
                alpha = 1f,
                colorFilter = ColorFilter.tint(Color.Black),
                contentDescription = null,
            )

            // The second, untinted copy. `zIndex(1f)` makes it draw above the first image,
            // whatever the order in code.
            Image(
                painter = painterResource(R.drawable.logo_no_bg),
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        this.scaleX = 1.1f
                        this.scaleY = 1.1f
                    }
                    .zIndex(1f),
                contentScale = ContentScale.Fit,
                contentDescription = null,
            )
        }

        UbiSectionBox {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(12.dp),
            ) {
                // The 2:1 weights split the row width, giving the label two thirds.
                Column(modifier = Modifier.weight(2f)) {
                    Text(
                        text = stringResource(
                            R.string.AccountAboutAppVersion
                        ),
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                // `Alignment.End` pushes the version text to the right edge of its one-third
                // column.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.End,
                ) {
                    // The version string comes from `UbiAppInfoService.displayVersion` for the
                    // given context, not from a string resource.
                    Text(
                        text = UbiAppInfoService.displayVersion(context),
                        style = TextStyle(fontSize = 14.sp),
                        color = MaterialTheme.colors.secondary,
                    )
                }
            }
        }

        // A fixed 32dp gap separates the section boxes.
        Spacer(Modifier.size(32.dp))

        // Service terms, privacy, web console and portal.
        UbiSectionBox {
            // `this@ComposeContent` passes the `UbiAccountAboutView` receiver, not the
            // `UbiSectionBox` scope. `webViewState` is passed too, so these rows share the state
            // that `UbiWebViewModifier` reads below.
            AboutRowsContent(this@ComposeContent, context, scope, webViewState)()
        }

        Spacer(Modifier.size(32.dp))

        // Region (tap shows the server endpoint) and the MQTT connection status.
        UbiSectionBox {
            // Unlike the link rows above, the status rows get no `webViewState`.
            AccountAboutStatusRows(this@ComposeContent, context, scope)()
        }

        // The alpha-channel section appears only when `env(context)` is
        // `AppEnvironment.Development`.
        if (env(context) == AppEnvironment.Development) {
            // The spacer sits inside the check, so other builds get no extra gap after the status
            // section.
            Spacer(Modifier.size(32.dp))

            UbiSectionBox {
                // `isAlphaChannel` is a `MutableState`, so the row can both show and change the
                // flag the caller holds. `appLocalSettings` is passed along with it.
                AccountAboutAlphaChannelRow(
                    this@ComposeContent, isAlphaChannel, scope, appLocalSettings, context
                )()
            }
        }

        // 中国境内显示 ICP CODE
        if (UbiServer.current(context).isRegionChina()) {
            // The footer depends on `UbiServer.current(context)`, so it follows the selected
            // server region, not the device locale.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
            ) {
                // `icpLicense` fills the format argument of `R.string.AppICPLicense`. `indication
                // = null` removes the press ripple, and the caller supplies the
                // `interactionSource`.
                Text(
                    text = stringResource(R.string.AppICPLicense, icpLicense),
                    style = TextStyle(
                        fontSize = 13.sp,
                    ),
                    color = MaterialTheme.colors.secondary,
                    modifier = Modifier
                        .clickable(interactionSource = interactionSource,
                            indication = null,
                            // Opens the filing site in the browser.
                            onClick = AccountAboutBeianClick(scope, context))
                )
                // This second line is a fixed literal and has no click handler. Only the licence
                // text above responds to taps.
                Text(
                    text = "MELRORIO.CN",
                    style = TextStyle(
                        fontSize = 13.sp,
                    ),
                    color = MaterialTheme.colors.secondary,
                )
            }
        }
    }

    // `UbiWebViewModifier` is placed outside the column, so it is not part of the scrolling
    // content. Reading `webViewState.value` during composition makes this call recompose whenever
    // that state changes.
    UbiWebViewModifier(
        providerState = webViewState.value,
    )
}
