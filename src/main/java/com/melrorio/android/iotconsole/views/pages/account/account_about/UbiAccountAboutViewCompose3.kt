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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.components.ubi_section_box.UbiSectionBox
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewModifier
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.entities.UbiServer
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
    // The Scaffold insets are applied before scrolling, so the scrollable area stays clear of the
    // bars. The trailing 20dp sits inside the scroll and moves with the content.
    Column(modifier = Modifier
        .padding(innerPaddings)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 20dp top padding leaves 140dp of the 160dp height for the logos.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(160.dp)
            .padding(top = 20.dp),
        ) {
            // graphicsLayer scaling changes only drawing, not layout, and scales around the
            // centre. This black-tinted copy draws at 0.8 of its fitted size, at most 112dp tall.
            Image(
                painter = painterResource(R.drawable.logo_no_bg),
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        this.scaleX = 0.8f
                        this.scaleY = 0.8f
                    },
                contentScale = ContentScale.Fit,
                alpha = 1f,
                colorFilter = ColorFilter.tint(Color.Black),
                contentDescription = null,
            )

            // At 1.1 this copy can draw up to 154dp tall in a 140dp slot, overflowing 7dp above
            // and below. Later Box children already draw on top, and zIndex(1f) keeps this one
            // above the tinted copy even if the order changes.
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
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 2:1 weights split the width left after the fixed-size icon, giving the label
                // two thirds.
                Column(modifier = Modifier.weight(2f)) {
                    UbiText.SemiBoldLarge(
                        text = stringResource(
                            R.string.AccountAboutAppVersion
                        )
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.End,
                ) {
                    UbiComponent.Badge(
                        text = pidVersionLabelText(
                            activity = context,
                        )
                    )
                }

                // combinedClickable comes after padding and size, so only the 16dp icon takes
                // touches, not its start padding. Unlike the sections below, the rest of this row
                // does not react to taps.
                Icon(
                    imageVector = UbiIcon.Outline.ArrowRightIos,
                    modifier = Modifier
                        .padding(start = 12.dp)
                        .size(16.dp)
                        .combinedClickable(onClick = {
                            navigator.currentDestination.navigate(
                                AppRoutes.UbiAccountAbout.routePathPidReleaseNotesList
                            )
                        },
                            onLongClick = {
                                if (env(context) == AppEnvironment.Development) {
                                    toast(text = "Clicked!")
                                    // The restart is passed as a callback, so toggleAlpha decides
                                    // whether and when RestartApp runs.
                                    toggleAlpha(
                                        alphaState = isAlphaChannel,
                                        localSettings = appLocalSettings,
                                        onRestart = {
                                            RestartApp.call(context = context)
                                        },
                                    )
                                }
                            }),
                    contentDescription = null,
                )
            }
        }

        Spacer(Modifier.size(32.dp))

        UbiSectionBox {
            // Here the whole row is the tap target.
            Row(verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clickable {
                    navigator.currentDestination.navigate(AppRoutes.UbiDevChangelog)
                }) {
                Column(modifier = Modifier.weight(2f)) {
                    UbiText.SemiBoldLarge(
                        text = stringResource(
                            R.string.AccountAboutChangelog
                        )
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.End,
                ) {
                    UbiHeroIcons.Outline.ArrowRightCircle
                }
            }
        }

        // env(context) is checked on every recomposition. Outside Development this block and its
        // spacer are not emitted at all.
        if (env(context) == AppEnvironment.Development) {
            Spacer(Modifier.size(32.dp))

            UbiSectionBox {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable {
                        navigator.currentDestination.navigateToInAppReviewTest()
                    }) {
                    Column(modifier = Modifier.weight(2f)) {
                        UbiText.SemiBoldLarge(
                            text = "[Dev] In-App Review Test",
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.End,
                    ) {
                        UbiHeroIcons.Outline.ArrowRightCircle
                    }
                }


                Spacer(Modifier.height(8.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable {
                        // demoCalled runs synchronously on the click. The suspend trigger runs in
                        // the caller-owned scope, so it does not block the click handler, and it
                        // ends if that scope is cancelled.
                        com.melrorio.android.iotconsole.libs.countly.Countly.demoCalled(context)
                        scope.launch {
                            com.melrorio.android.iotconsole.libs.countly.Countly.InAppMessage.triggerOpenSurvey()
                        }
                    }) {
                    Column(modifier = Modifier.weight(2f)) {
                        UbiText.SemiBoldLarge(
                            text = "[Dev] Trigger Survey",
                        )
                        Spacer(Modifier.height(4.dp))
                        UbiText.Medium(
                            text = "[Dev] Display SDK Survey Page",
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.End,
                    ) {
                        UbiHeroIcons.Outline.ArrowRightCircle
                    }
                }


                Spacer(Modifier.height(8.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable {
                        // Same pattern as the survey row: a synchronous demoCalled, then a suspend
                        // trigger in the caller's scope.
                        com.melrorio.android.iotconsole.libs.countly.Countly.demoCalled(context)
                        scope.launch {
                            com.melrorio.android.iotconsole.libs.countly.Countly.InAppMessage.triggerApplicationPush()
                        }
                    }) {
                    Column(modifier = Modifier.weight(2f)) {
                        UbiText.SemiBoldLarge(
                            text = "[Dev] Trigger App Push",
                        )
                        Spacer(Modifier.height(4.dp))
                        UbiText.Medium(
                            text = "[Dev] Display SDK App Push Page",
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.End,
                    ) {
                        UbiHeroIcons.Outline.ArrowRightCircle
                    }
                }
            }
        }

        // 中国境内显示 ICP CODE
        if (UbiServer.current(context).isRegionChina()) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
            ) {
                // indication = null removes the press ripple. The interactionSource comes from the
                // caller, so presses here are reported to that shared source.
                Text(
                    text = stringResource(R.string.AppICPLicense, icpLicense),
                    style = TextStyle(
                        fontSize = 13.sp,
                    ),
                    color = MaterialTheme.colors.secondary,
                    modifier = Modifier
                        .clickable(interactionSource = interactionSource,
                            indication = null,
                            onClick = {
                                scope.launch {
                                    // Only a failure is handled here, as a toast. On success
                                    // nothing more happens on this screen.
                                    UbiRouter.openUrlInAppBrowser(
                                        url = AppGlobalSettings.UrlMelrorioICP,
                                    ).onError {
                                        context.toastException(it)
                                    }
                                }
                            })
                )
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

    // This call sits outside the Column, so it does not scroll with the page. Reading
    // webViewState.value here makes this content recompose whenever the web view state changes.
    UbiWebViewModifier(
        providerState = webViewState.value,
    )
}
