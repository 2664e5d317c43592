/*
 * Relays each message from the MQTT client's message stream into the app-wide event system as an
 * account-received event.
 */
package com.melrorio.android.iotconsole.views.pages.main

import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientService

/**
 * 订阅 MQTTClient 的消息流并转发到 EventSystem
 */
internal suspend fun collectMqttMessages(mqttClient: UbiMQTTClientService) {
    // collect suspends the calling coroutine for as long as the flow keeps emitting, so run this
    // in its own coroutine.
    mqttClient.message.values.collect { message ->
        UbiEventSystem.singleton.send(
            UbiMQTTClientService.MQTTMessageFromAccountReceived(message)
        )
    }
}
