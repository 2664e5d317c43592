/*
 * Shows the status of an MQTT client taken from UbiMQTTClientObject for one channel, and passes
 * its incoming messages to an optional callback. On first composition a background coroutine makes
 * a connect attempt and runs a 10 s watchdog that retries after Closed or Error, but only while
 * the scene phase is Active and the user is authed. A lifecycle observer fills lifecycleState, and
 * a second effect maps it to the scenePhase that the watchdog reads. setupMQTT holds its coroutine
 * open after connecting, and its finally block shuts the client down when that coroutine ends or
 * is cancelled.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportMQTT
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientService
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientStatus
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTMessage
import com.melrorio.android.iotconsole.views.pages.main.ScenePhase
import com.melrorio.android.iotconsole.views.pages.main.UbiMQTTClientObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun GlanceView_MQTTView(channel: UbiChannel, onMessage: ((UbiMQTTMessage) -> Unit)? = null) {
    // Work is launched on this remembered scope, which is cancelled when the view leaves
    // composition; that cancels the connected setupMQTT child and runs its finally block.
    val scope = rememberCoroutineScope()
    val c = LocalContext.current

    val status = remember { mutableStateOf("") }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState = remember { mutableStateOf(Lifecycle.State.INITIALIZED) }
    // Starts as null, so the watchdog never reconnects until the lifecycle effect has set a phase.
    val scenePhase = remember { mutableStateOf<ScenePhase?>(null) }

    // The value read here is captured by the effects below, so dispose shuts down this same
    // client.
    val mqttClient = UbiMQTTClientObject.mqttClientChannel

    // Keyed on Unit, so the first connect attempt and the watchdog are started once per entry into
    // composition.
    LaunchedEffect(Unit) {
        scope.launch(Dispatchers.IO) {
            launch {
                setupMQTT(c, channel, mqttClient)
            }
            launch {
                while (true) {
                    // Checks every 10 s (10000 ms). It reconnects only while the phase is Active
                    // and the user is authed, and only from the Closed or Error states. Each setup
                    // runs in its own child, since a connected setup never returns.
                    delay(10000)
                    if (scenePhase.value == ScenePhase.Active && (UbiAuthService.shared().authState.value is UbiAuthService.AuthState.Authed)) {
                        when (mqttClient.status) {
                            is UbiMQTTClientStatus.Closed -> {
                                launch { setupMQTT(c, channel, mqttClient) }
                            }

                            is UbiMQTTClientStatus.Error -> {
                                launch { setupMQTT(c, channel, mqttClient) }
                            }

                            else -> {

                            }
                        }
                    }
                }
            }
        }
    }

    DisposableEffect(Unit) {
        // targetState is the state an event leads to, for example ON_STOP gives CREATED and
        // ON_PAUSE gives STARTED.
        val observer = LifecycleEventObserver { _, event ->
            lifecycleState.value = event.targetState
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            scope.launch(Dispatchers.IO) {
                mqttClient.shutdown()
            }

        }
    }

    // STARTED and RESUMED map to Active, CREATED and DESTROYED to Inactive, and any other state,
    // such as INITIALIZED, to Background. For example, after ON_STOP the phase becomes Inactive
    // and the watchdog stops reconnecting.
    LaunchedEffect(lifecycleState.value) {
        when (lifecycleState.value) {
            Lifecycle.State.CREATED -> {
                scenePhase.value = ScenePhase.Inactive
            }

            Lifecycle.State.STARTED -> {
                scenePhase.value = ScenePhase.Active
            }

            Lifecycle.State.RESUMED -> {
                scenePhase.value = ScenePhase.Active
            }

            Lifecycle.State.DESTROYED -> {
                scenePhase.value = ScenePhase.Inactive
            }

            else -> {
                scenePhase.value = ScenePhase.Background
            }
        }
    }

    // Collection lasts until the effect is cancelled, and it restarts if the message object
    // changes. Messages are dropped when onMessage is null.
    LaunchedEffect(mqttClient.message) {
        mqttClient.message.values.collect { msg ->
            onMessage?.invoke(msg)
        }
    }

    // Runs again whenever a new status value is seen at composition, turning it into display text
    // with the context.
    LaunchedEffect(mqttClient.status) {
        status.value = mqttClient.status.message(c)
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = status.value,
            modifier = Modifier.padding(10.dp),
            color = colorResource(id = R.color.melroRioMutedColor),
            style = TextStyle(fontSize = 14.sp),
        )
    }

}

/**
 * Connects only when the channel supports MQTT, the client is not already connected and the server
 * check passes. Otherwise it returns at once, but the finally block still calls shutdown.
 */
private suspend fun setupMQTT(c: Context, channel: UbiChannel, mqttClient: UbiMQTTClientService) {
    try {
        // A missing token becomes an empty client id instead of failing.
        val clientId = UbiAuthService.shared().token ?: ""
        val isConnected = UbiServer.current(c).checkConnectivity(c)
        if (channel.isSupportMQTT(c) && !mqttClient.isConnected && isConnected) {
            // Tags this thread's socket traffic with the app's uid, so the connection shows up
            // under that tag in traffic stats.
            TrafficStats.setThreadStatsTag(Process.myUid())
            mqttClient.connect(c, channel, clientId)
            // Keep the connection alive until this coroutine is cancelled
            while (true) {
                // 86400000 ms is 24 hours. The loop only gives cancellation a point at which to
                // end the coroutine.
                delay(86400000)
            }
        }
    } catch (e: Exception) {
        // Failures are ignored; the client is shut down below
    } finally {
        // Runs on normal return, on failure and on cancellation alike.
        mqttClient.shutdown()
        TrafficStats.clearThreadStatsTag()
    }
}
