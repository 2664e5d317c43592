/*
 * Renders the device-setup screen as a scaffold with a navigation bar and a body that shows one
 * flow-step composable, chosen by the passed-in flow state. The body appears only after a one-time
 * form reset has run. Back handling asks UbiSetupDeviceViewModel's current flow schema for a
 * previous step and either steps the flow back or leaves the screen. Every navigateUp call site
 * checks and sets one shared remembered flag, so this screen issues navigateUp at most once.
 * Outside the china server and custom regions, an assistant icon opens a large web view whose URL
 * is built from the signed-in user's token.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewModifier
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowChooseNetwork
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowDeployResult
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowDeploying
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowFillAPNInfo
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowFillEthInfo
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowFillWiFiInfo
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowGuideEnableAPMode
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowGuideEnableAPModeConfirm
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowGuideEnableBLEMode
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowGuideEnableSIMAutoMode
import com.melrorio.android.iotconsole.views.pages.setup_device.flows.UbiSetupDeviceFlowInit
import com.melrorio.android.iotconsole.views.pages.setup_device.state.UbiSetupDeviceFlowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no fields; screen state lives in remembered Compose values or in the singleton
 * UbiSetupDeviceViewModel, which is read directly here rather than passed in.
 */
class UbiSetupDeviceView {

    @Composable
    fun Compose(state: UbiSetupDeviceFlowState?, navController: NavHostController) {
        // Shared by both nav-bar callbacks and back(); once true it is never reset here, so later
        // taps after the first navigateUp are ignored instead of popping further up the back
        // stack.
        val navigateUpTriggered = remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()
        val scaffoldState = rememberScaffoldState()
        // The same remembered instance is handed to onClickAssistant and to UbiWebViewModifier, so
        // open() in the click handler is what makes the web view appear.
        val webViewState = remember { UbiWebViewState() }

        // Gates the whole body: until it turns true, only the loading placeholder is shown, so no
        // step composable renders before clearForm has run.
        val loadingOver = remember {
            mutableStateOf(false)
        }

        val context = LocalContext.current

        // Keyed on Unit, so it runs once each time this screen enters composition; it clears the
        // form before flipping loadingOver.
        LaunchedEffect(key1 = Unit) {
            UbiSetupDeviceViewModel.clearForm()
            loadingOver.value = true
        }

        // INFO: 注册 onDispose
        DisposableEffect(Unit) {
            // INFO: 当 key 变化或组件离开组合时执行
            onDispose {
                // Runs when the screen leaves composition, putting the gate back to false.
                loadingOver.value = false
            }
        }

        // Recomputed on every recomposition to decide whether a back button is offered; any
        // exception from the schema lookup is treated as having no previous step.
        val prevState = try {
            val currentState = UbiSetupDeviceViewModel.currentFlowState.value
            val flowSchema   = UbiSetupDeviceViewModel.currentFlowSchema.value
            flowSchema.prevState(currentState)
        } catch (ex: Exception) {
            // TODO: 输出错误
            null
        }

        // Hidden when there is no previous step, or on Result with no lastError, i.e. a finished
        // successful deploy. Example: Result with lastError set keeps the button, so the user can
        // step back and retry; the close button stays available in all cases.
        val backButtonCallback: (() -> Unit)? = if (prevState == null || (UbiSetupDeviceViewModel.currentFlowState.value == UbiSetupDeviceFlowState.Result && UbiSetupDeviceViewModel.lastError.value == null)) {
            null
        }
        else {
            {
                back(navController, navigateUpTriggered)
            }
        }

        Scaffold(
            topBar = {
                UbiNavigationBar(
                    title    = context.getString(R.string.SetupDevice_Title),
                    backButtonIconSize = 14.dp,
                    onNavigateBack = {
                        coroutineScope.launch {
                            // Checked and set inside the launched coroutine; a second tap arriving
                            // after the first coroutine has run finds the flag set and does
                            // nothing.
                            if (!navigateUpTriggered.value) {
                                navigateUpTriggered.value = true
                                navController.navigateUp()
                            }
                        }
                    },
                    closeButtonCallback = {
                        coroutineScope.launch {
                            // Close behaves exactly like navigate-back: it leaves the whole screen
                            // instead of stepping the flow back.
                            if (!navigateUpTriggered.value) {
                                navigateUpTriggered.value = true
                                navController.navigateUp()
                            }
                        }
                    },
                    backButtonCallback = backButtonCallback,
                    closeButtonIcon = R.drawable.multiply
                )
            },
            scaffoldState = scaffoldState
        ) { it ->
            if (loadingOver.value)
            {

                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Used only to read maxWidth, which positions the assistant icon against the
                    // right edge.
                    BoxWithConstraints {
                        // 获取可用最大宽度（dp）
                        val screenWidth = this.maxWidth

                        Column(
                            modifier = Modifier
                                .fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The warning sits above whichever step is shown and does not block
                            // it.
                            if (!UbiSetupDeviceViewModel.isRegisteredProduct(context)) {
                                UbiMessagePanel(
                                    Modifier,
                                    message = "This product is not registered yet. It is in pre-release mode.",
                                    type = MessageType.Warning
                                )
                            }

                            // Any other state, including null, falls into the empty branch,
                            // leaving only the warning panel and the assistant icon.
                            when (state) {
                                is UbiSetupDeviceFlowState.Init -> {
                                    // Each step receives the scaffold's content padding; only the
                                    // BLE guide is called without it.
                                    UbiSetupDeviceFlowInit.UbiSetupDeviceFlow_Init(it)
                                }
                                is UbiSetupDeviceFlowState.ChooseNetwork -> {
                                    // ChooseNetwork and Result are the only steps given the nav
                                    // controller, so they can navigate on their own.
                                    UbiSetupDeviceFlowChooseNetwork.UbiSetupDeviceFlow_ChooseNetwork(it, navController)
                                }
                                is UbiSetupDeviceFlowState.FillWiFiInfo -> {
                                    UbiSetupDeviceFlowFillWiFiInfo.UbiSetupDeviceFlow_FillWiFiInfo(it)
                                }
                                is UbiSetupDeviceFlowState.FillAPNInfo -> {
                                    UbiSetupDeviceFlowFillAPNInfo.UbiSetupDeviceFlow_FillAPNInfo(it)
                                }
                                is UbiSetupDeviceFlowState.FillEthInfo -> {
                                    UbiSetupDeviceFlowFillEthInfo.UbiSetupDeviceFlow_FillEthInfo(it)
                                }
                                is UbiSetupDeviceFlowState.GuideEnableBLEMode -> {
                                    UbiSetupDeviceFlowGuideEnableBLEMode.UbiSetupDeviceFlow_GuideEnableBLEMode()
                                }
                                is UbiSetupDeviceFlowState.GuideEnableAPMode -> {
                                    UbiSetupDeviceFlowGuideEnableAPMode.UbiSetupDeviceFlow_GuideEnableAPMode(it)
                                }
                                is UbiSetupDeviceFlowState.GuideEnableAPModeConfirm -> {
                                    UbiSetupDeviceFlowGuideEnableAPModeConfirm.UbiSetupDeviceFlow_GuideEnableAPModeConfirm(it)
                                }
                                is UbiSetupDeviceFlowState.GuideEnableSIMAutoMode -> {
                                    UbiSetupDeviceFlowGuideEnableSIMAutoMode.UbiSetupDeviceFlow_GuideEnableSIMAutoMode(it)
                                }
                                is UbiSetupDeviceFlowState.Deploying -> {
                                    UbiSetupDeviceFlowDeploying.UbiSetupDeviceFlow_Deploying(it)
                                }
                                is UbiSetupDeviceFlowState.Result -> {
                                    UbiSetupDeviceFlowDeployResult.UbiSetupDeviceFlow_DeployResult(it, navController)
                                }
                                else -> {}
                            }
                        }

                        // UbiServer.current(context) is evaluated twice; the icon appears only
                        // when the server is not china and not a custom region.
                        if (UbiServer.current(context) != UbiServer.china && !UbiServer.current(context).isRegionCustom()) {
                            // Drawn after the inner Column inside BoxWithConstraints, so it
                            // overlays the step content rather than taking layout space.
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .offset(
                                        x = screenWidth - 36.dp,
                                        y = 15.dp
                                    )
                                    .clickable {
                                        // The qualified this is needed because the lambda sits
                                        // inside BoxWithConstraints and Column receiver scopes.
                                        this@UbiSetupDeviceView.onClickAssistant(
                                            coroutineScope,
                                            context,
                                            webViewState
                                        )
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.person_crop_circle_badge_questionmark),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    tint = colorResource(id = R.color.melroRioBlueColor) // 自定义颜色
                                )
                            }
                        }
                    }
                }
                // Placed inside the loaded branch, so an opened web view renders only while the
                // body is shown.
                UbiWebViewModifier(webViewState)
            }
            else {
                // Shown until the LaunchedEffect has cleared the form.
                UbiLoadingPlaceHolderView()
            }
        }
    }

    private fun onClickAssistant(
        scope: CoroutineScope,
        context: Context,
        webViewState: UbiWebViewState
    ) {
        // Uses the composition's scope, so the work is cancelled if the screen leaves composition
        // first.
        scope.launch {

            val ubiUsrRepository = UbiAuthService.shared()

            val token = ubiUsrRepository.token

            // With no token the click does nothing and shows no message.
            if (token != null) {

                // The token is embedded into the URL built for the current server, so server and
                // region choice also affect the assistant page.
                val url = UbiServer.current(context).makeTawkUrl(
                    token = token
                )

                val title = context.getString(R.string.Discovery_OnlineService)

                // Opens with a localized title and the Large style; what the modifier displays
                // follows from this state object.
                webViewState.open(title, url, UbiWebViewState.Style.Large)

            }
        }
    }

    private fun back(
        controller:           NavHostController,
        navigateUpTriggered: MutableState<Boolean>
    )
    {
        // Looked up again at click time rather than reusing the value captured during composition,
        // so it reflects the flow state at the moment of the tap.
        val prevState = try {
            val currentState = UbiSetupDeviceViewModel.currentFlowState.value
            val flowSchema   = UbiSetupDeviceViewModel.currentFlowSchema.value
            flowSchema.prevState(currentState)
        } catch (ex: Exception) {
            // TODO: 输出错误
            null
        }

        // A non-null previous step moves the flow back inside this screen, and navigation stays
        // untouched.
        if (prevState != null) {
            // INFO : regress to the previous state
            UbiSetupDeviceViewModel.prevState()
        }
        else {
            // With no previous step, including a failed lookup, back leaves the screen under the
            // same one-shot flag as the nav-bar callbacks.
            if (!navigateUpTriggered.value) {
                navigateUpTriggered.value = true
                controller.navigateUp()
            }
        }
    }

}
