package com.melrorio.android.iotconsole.views.pages.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientService
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientStatus
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.utils.pingMQTTAccountPublisher
import com.melrorio.android.iotconsole.services.utils.ULog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Launches the three MQTT background coroutines in the receiver scope: the periodic
 * reconnect check, the heartbeat and the auth state listener.
 *
 * The auth state listener collects its flow in [outerScope] rather than in the receiver.
 *
 * [setupMQTT] keeps its coroutine suspended while the connection is open, so each setup runs in
 * its own job (the previous one is cancelled first) and the loops that start it keep running.
 */
internal fun CoroutineScope.launchMqttJobs(
    outerScope: CoroutineScope,
    scenePhase: MutableState<ScenePhase?>,
    mqttClient: UbiMQTTClientService,
    context: Context
) {
    var setupJob: Job? = null
    fun startSetup() {
        setupJob?.cancel()
        setupJob = launch { setupMQTT(mqttClient, context) }
    }

    // MQTT 定时自动重连检查 (每 10 秒检查一次连接状态)
    launch {
        ULog("UbiMQTTServiceLog:每10秒检查一次MQTT状态的协程")
        // The first check runs only after 10 s, so the connection at startup comes from the auth
        // state listener below.
        delay(10_000)

        while (true) {
            // Reconnect is tried only while the scene is Active, the client is disconnected and
            // the user is Authed.
            if (scenePhase.value == ScenePhase.Active && !mqttClient.isConnected) {
                if (UbiAuthService.shared().authState.value is UbiAuthService.AuthState.Authed) {
                    ULog("UbiMQTTServiceLog:每10秒检查一次MQTT状态的协程:${mqttClient.status}")
                    val status = mqttClient.status
                    // Only Closed or Error trigger a new setup, and any other status is left
                    // alone.
                    if (status is UbiMQTTClientStatus.Closed || status is UbiMQTTClientStatus.Error) {
                        startSetup()
                    }
                }
            }
            delay(10_000)
        }
    }

    // 每 2 分钟发送一次心跳包
    launch {
        ULog("UbiMQTTServiceLog:每2分钟发送一次心跳包的协程")
        while (true) {
            // The wait comes before the ping, so the first heartbeat goes out 2 minutes after
            // launch.
            delay(120_000)
            if (UbiAuthService.shared().authState.value is UbiAuthService.AuthState.Authed) {
                // A failed ping is swallowed so the heartbeat loop keeps running.
                try {
                    UbiRemoteService.singleton.pingMQTTAccountPublisher(context)
                } catch (_: Exception) {
                }
            }
        }
    }

    // 监听认证状态变化，自动连接/断开 MQTT
    launch {
        ULog("UbiMQTTServiceLog:管理授权状态的协程")
        // Collection runs in outerScope, so cancelling the receiver scope does not stop it.
        UbiAuthService.shared().authState
            .onEach { authState ->
                if (authState is UbiAuthService.AuthState.Authed) {
                    if (!mqttClient.isConnected) {
                        startSetup()
                    }
                } else if (authState is UbiAuthService.AuthState.UnAuthed) {
                    ULog("UbiMQTTServiceLog:mqttClientAccount:shutdown:UnAuthed")
                    mqttClient.shutdown()
                }
            }
            .launchIn(outerScope)
    }
}
