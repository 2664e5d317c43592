/*
 * Hosts the app's animated navigation graph and a composable that runs background MQTT work.
 * UbiNavGraph starts on a blank pending route and hands each auth state from UbiAuthService to
 * handleAuthState. It passes any deep link in the launching intent to observeAuthState with a 10
 * second limit, and adds every screen through its registerRoute function. UbiGlobalJobHolder turns
 * lifecycle events into a ScenePhase state that it shares with launchMqttJobs, starts message
 * collection, and reports client status through its callback. setupMQTT connects the account
 * client only when an account exists and the connectivity check does not return false, then keeps
 * its job suspended until it is cancelled.
 */
package com.melrorio.android.iotconsole.views.pages.main

import android.app.Activity
import android.content.Context
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.composable
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.LocalActivityService
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientService
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientStatus
import com.melrorio.android.iotconsole.services.utils.ULog
import com.melrorio.android.iotconsole.views.pages.account.account_about.registerRouteUbiAccountAbout
import com.melrorio.android.iotconsole.views.pages.account.account_add_cached.registerRouteUbiAccountAddCached
import com.melrorio.android.iotconsole.views.pages.account.account_profile.registerRouteUbiAccountProfile
import com.melrorio.android.iotconsole.views.pages.account.account_settings.registerRouteUbiAccountSettings
import com.melrorio.android.iotconsole.views.pages.authed.registerRouteUbiAuthedUi
import com.melrorio.android.iotconsole.views.pages.channel_view.registerRouteUbiChannelUI
import com.melrorio.android.iotconsole.views.pages.channel_view.registerRouteUbiGatewayUI
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components.registerRouteUbiChannelAccessInLogsView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components.registerRouteUbiChannelAccessOutLogsView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components.registerRouteUbiChannelTriggerLogsView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.registerRouteUbiChannelRulePageView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.registerRouteUbiChannelVirtualFieldPageView
import com.melrorio.android.iotconsole.views.pages.diagnose_device.registerRouteDiagnoseDevice
import com.melrorio.android.iotconsole.views.pages.diagnose_device_step.registerRouteDiagnoseDeviceStep
import com.melrorio.android.iotconsole.views.pages.group_view.registerRouteUbiGroupInfo
import com.melrorio.android.iotconsole.views.pages.h5_view.registerRouteUbiH5PageNew
import com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.registerRouteUbiMySIMCardsV2
import com.melrorio.android.iotconsole.views.pages.inbox.registerRouteUbiInbox
import com.melrorio.android.iotconsole.views.pages.login.registerRouteUbiLoginUi
import com.melrorio.android.iotconsole.views.pages.register.registerRouteUbiRegisterUi
import com.melrorio.android.iotconsole.views.pages.setup_device.registerRouteUbiSetupDevice
import com.melrorio.android.iotconsole.views.pages.sim_card_view.registerRouteUbiSIMCardInfo
import com.melrorio.android.iotconsole.views.pages.tasks.registerRouteUbiTaskPageView
import com.melrorio.android.iotconsole.views.pages.tasks.countdown.registerRouteUbiCountdownTasksList
import com.melrorio.android.iotconsole.views.pages.tasks.loop.registerRouteUbiLoopTasksList
import com.melrorio.android.iotconsole.views.pages.tasks.schedule.registerRouteUbiScheduleTasksList
import com.melrorio.android.iotconsole.views.pages.topups.registerRouteUbiTopUpTransactions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import com.google.accompanist.pager.ExperimentalPagerApi
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.ui.ExperimentalComposeUiApi
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Builds the navigation host and connects auth state and the launch deep link to it. The scope
 * from rememberCoroutineScope is cancelled when this composable leaves composition, so the
 * auth-state collection launched in it lasts exactly that long.
 */
@OptIn(ExperimentalAnimationApi::class, ExperimentalComposeUiApi::class, ExperimentalMaterialApi::class, ExperimentalPagerApi::class)
@Composable
fun UbiNavGraph(
) {
    val scope = rememberCoroutineScope()
    // The cast throws if the provided value is not an Activity; the activity is needed to read the
    // intent that launched it.
    val currentActivity = LocalActivityService.current as Activity
    val navController = rememberAnimatedNavController()

    // applicationContext stays the same for the whole process, so this block runs once each time
    // UbiNavGraph enters composition rather than on every recomposition.
    LaunchedEffect(LocalContext.current.applicationContext) {
        navController.addOnDestinationChangedListener { controller, destination, arguments ->

        }
        // launchIn returns at once, so collection continues in scope while this effect moves on to
        // the deep link check; each emitted auth state goes to handleAuthState together with the
        // nav controller.
        UbiAuthService.shared().authState.onEach { authState ->
            handleAuthState(scope, navController, authState)
        }.launchIn(scope)

        // Runs only when the launching intent carries a data URI, and passes its full string form
        // on as the deep link.
        currentActivity.intent.data?.let { uri ->
            val deepLink = uri.toString()
            try {
                // 10 * 1000 gives a limit of 10000 ms. When the limit expires, withTimeout throws
                // TimeoutCancellationException, which is an Exception, so the catch below absorbs
                // it and the effect simply ends.
                withTimeout((10 * 1000).toLong()) {
                    observeAuthState(scope, currentActivity, navController, deepLink)
                }
            } catch (e: Exception) {
            }
        }
    }

    AnimatedNavHost(
        navController = navController,
        startDestination = UbiNavRoute.pending.route,
        modifier = Modifier.fillMaxSize(),
    ) {
        composable(route = UbiNavRoute.pending.route) {
            Box { }
        }

        // The login route is the only one here registered without the nav controller.
        registerRouteUbiLoginUi()

        registerRouteUbiRegisterUi(navController)


        registerRouteUbiAuthedUi(navController)

        registerRouteUbiGroupInfo(navController)

        registerRouteUbiSetupDevice(navController)

        registerRouteDiagnoseDevice(navController)

        registerRouteDiagnoseDeviceStep(navController)

        registerRouteUbiAccountSettings(navController)

        registerRouteUbiAccountProfile(navController)

        registerRouteUbiAccountAbout(navController)


        registerRouteUbiScheduleTasksList(navController)

        registerRouteUbiLoopTasksList(navController)

        registerRouteUbiCountdownTasksList(navController)

        registerRouteUbiTaskPageView(navController)


        registerRouteUbiChannelTriggerLogsView(navController)

        registerRouteUbiChannelAccessOutLogsView(navController)

        registerRouteUbiChannelAccessInLogsView(navController)


        registerRouteUbiChannelVirtualFieldPageView(navController)

        registerRouteUbiChannelRulePageView(navController)


        registerRouteUbiTopUpTransactions(navController)


        registerRouteUbiH5PageNew(navController)


        registerRouteUbiGatewayUI(navController)

        registerRouteUbiChannelUI(navController)

        registerRouteUbiInbox(navController)


        registerRouteUbiAccountAddCached(navController)

        registerRouteUbiMySIMCardsV2(navController)

        registerRouteUbiSIMCardInfo(navController)
    }
}

/**
 * Composable with no visible content that keeps app-wide MQTT work running and reports client
 * status changes to onStatusChange. Both jobs it launches use its remembered scope, so they are
 * cancelled when it leaves composition.
 */
@Composable
fun UbiGlobalJobHolder(onStatusChange: (UbiMQTTClientStatus) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Starts at INITIALIZED and is overwritten by the observer below with the target state of each
    // lifecycle event.
    val lifecycleState = remember { mutableStateOf(Lifecycle.State.INITIALIZED) }
    // Passed as a whole State object to launchMqttJobs, so that code can read later phase values
    // rather than a snapshot; it is null until the mapping effect first runs.
    val scenePhase = remember { mutableStateOf<ScenePhase?>(null) }
    val mqttClientAccount  = UbiMQTTClientObject.mqttClientAccount

    // Keyed on Unit, so the MQTT jobs are launched once per entry into composition, on
    // Dispatchers.IO.
    LaunchedEffect(Unit) {
        scope.launch(Dispatchers.IO) {
            launchMqttJobs(scope, scenePhase, mqttClientAccount, context)
        }
    }

    // Runs again whenever the message value read during recomposition differs from the previous
    // key, and each run starts a new collectMqttMessages job on Dispatchers.IO.
    LaunchedEffect(mqttClientAccount.message)  {
        scope.launch(Dispatchers.IO) {
            collectMqttMessages(mqttClientAccount)
        }
    }

    DisposableEffect(Unit) {
        // targetState gives the state reached after the event: for example, ON_PAUSE yields
        // STARTED and ON_STOP yields CREATED.
        val observer = LifecycleEventObserver { _, event ->
            lifecycleState.value = event.targetState
        }

        // Start observing the LifecycleOwner
        lifecycleOwner.lifecycle.addObserver(observer)

        // Cleanup observer when the Composable leaves the composition tree
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    LaunchedEffect(lifecycleState.value) {
        // Using those examples, ON_PAUSE keeps the phase Active while ON_STOP makes it Inactive;
        // the initial INITIALIZED value falls into the else branch and gives Background.
        scenePhase.value = when (lifecycleState.value) {
            Lifecycle.State.STARTED, Lifecycle.State.RESUMED -> ScenePhase.Active
            Lifecycle.State.CREATED, Lifecycle.State.DESTROYED -> ScenePhase.Inactive
            else -> ScenePhase.Background
        }
    }


    // Forwards the status on first composition and again whenever the value seen at recomposition
    // changes.
    LaunchedEffect(mqttClientAccount.status) {
        onStatusChange(mqttClientAccount.status)
    }

    // Emits an empty layout node, since the composable exists only for its effects.
    Box { }
}

/**
 * Connects the account client and then stays suspended while the connection is kept open; callers
 * run it in a job of its own.
 */
internal suspend fun setupMQTT(
    mqttClientAccount: UbiMQTTClientService,
    context: Context
) {
    // Any exception thrown during setup, including one from connect, is absorbed here, so callers
    // never see a failure.
    try {
        // A missing token does not end setup here; only a missing account or a false connectivity
        // result does, below.
        val token = UbiAuthService.shared().token ?: ""
        val account = UbiAuthService.shared().currentAccount.value

        // The connectivity check runs on Dispatchers.IO, and its result, together with the
        // account, decides whether to connect at all.
        val isConnectedServer = withContext(Dispatchers.IO) {
            UbiServer.current(context).checkConnectivity(context)
        }

        // Setup returns without connecting when no account is signed in or the check reports
        // false.
        if (account == null || isConnectedServer == false) {
            return
        }

        // Everything from connect onward runs on Dispatchers.IO, so the wait below also suspends
        // there.
        withContext(Dispatchers.IO) {
            val mqttService = mqttClientAccount
            ULog("UbiMQTTServiceLog:setupMQTT:connect")
            mqttService.connect(context, account, token)
            // 保持连接
            try {
                // delay(86400000) waits 24 hours per turn and the loop never exits on its own, so
                // this coroutine ends only through cancellation or an exception.
                while (true) {
                    delay(86400000)
                }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                // This line is reached only for exceptions other than cancellation; cancelling the
                // job is caught above and returns without calling shutdown.
                mqttService.shutdown()
            }
        }
    } catch (_: Exception) {
    }
}
