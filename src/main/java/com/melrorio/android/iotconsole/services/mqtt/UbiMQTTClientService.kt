/*
 * Keeps one Paho MQTT v5 connection that listens either to one channel's status topic or to all of
 * an account's channel feeds, and republishes parsed payloads through the message event flow. Each
 * public connect overload wraps its arguments in a SubscribeTarget. The private connect then tears
 * down any previous client, copies the target's credentials, builds a client for the endpoint
 * chosen by mqttEndpoint, installs callbacks and connects. When connectComplete fires, status
 * becomes Connected and subscribe() subscribes to the target's topic at QoS 1. Disconnects and
 * errors also update status, which is Compose state for observers.
 */
package com.melrorio.android.iotconsole.services.mqtt

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventable
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.property_wrapper.UbiEventFlow
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.ULog

import java.net.URI
import java.util.Date
import java.util.UUID

import org.eclipse.paho.mqttv5.client.IMqttToken
import org.eclipse.paho.mqttv5.client.MqttCallback
import org.eclipse.paho.mqttv5.client.MqttClient
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence
import org.eclipse.paho.mqttv5.common.MqttException
import org.eclipse.paho.mqttv5.common.MqttMessage
import org.eclipse.paho.mqttv5.common.packet.MqttProperties
import org.json.JSONObject

class UbiMQTTClientService {
    private var client: MqttClient? = null

    private var password: String? = null
    private var username: String? = null

    /// Target: Channel or Account according to methods `connect`
    private var target: SubscribeTarget = SubscribeTarget.Pending

    /**
     * Built once per service instance, so every client this object creates, across reconnects,
     * uses the same client id with its random UUID suffix.
     */
    private val mqttIdentifier: String = "MelroRio MQTT Client - ${UUID.randomUUID()}"

    val message = UbiEventFlow<UbiMQTTMessage>()
    /**
     * Backed by mutableStateOf, so composables reading it recompose when the callbacks set it to
     * Connected, Closed or Error.
     */
    var status: UbiMQTTClientStatus by mutableStateOf(UbiMQTTClientStatus.Pending)

    /**
     * False when no client exists, such as before the first connect or after shutdown sets client
     * to null.
     */
    val isConnected: Boolean
        get() = client?.isConnected ?: false

    fun connect(context: Context, channel: UbiChannel, token: String) {
        ULog("UbiMQTTServiceLog:connect:UbiChannel")
        connect(context, SubscribeTarget.Channel(channel, token))
    }

    fun connect(context: Context, account: UbiAccount, token: String) {
        ULog("UbiMQTTServiceLog:connect:UbiAccount")
        connect(context, SubscribeTarget.Account(account, token))
    }

    /**
     * shutdown runs first so any prior connection is disconnected and closed before the target and
     * credentials are replaced.
     */
    private fun connect(context: Context, newTarget: SubscribeTarget) {
        shutdown()

        this.target = newTarget
        // The username getter embeds the current Unix time in seconds, so the username differs on
        // each connect call.
        this.username = target.username
        this.password = target.password

        // Both builders create the client identically from the same endpoint; the branch, picked
        // by whether the URI scheme is wss, only changes the log tag.
        val client = if (isTLS(context)) {
            makeWSTlSClient(context)
        } else {
            makeWSClient(context)
        }

        try {
            val options = MqttConnectionOptions()
            options.userName = this@UbiMQTTClientService.username
            options.password = password!!.toByteArray()

            client.setCallback(object : MqttCallback {
                override fun authPacketArrived(reasonCode: Int, properties: MqttProperties?) {
                    ULog("UbiMQTTServiceLog:authPacketArrived")
                }

                override fun mqttErrorOccurred(error: MqttException?) {
                    error?.let {
                        this@UbiMQTTClientService.status = UbiMQTTClientStatus.Error(error.message!!)
                        ULog("UbiMQTTServiceLog:mqttErrorOccurred:status:${status}")
                    }
                }

                override fun messageArrived(topic: String?, msg: MqttMessage?) {
                    // A payload that is not a JSON object leaves jsonObject null, and the message
                    // is dropped without any log.
                    var jsonObject: JSONObject? = null

                    try {
                        jsonObject = JSONObject(msg.toString())
                    } catch (_: Exception) {

                    }

                    jsonObject?.let {
                        // Uses the target captured when the callback was built, not the mutable
                        // field, so decoding follows the target this client connected for.
                        val target = newTarget
                        when (target) {
                            is SubscribeTarget.Channel -> {
                                try {
                                    // Channel messages get an empty JSON object as second
                                    // argument, plus the channel id and the arrival time; any
                                    // exception in conversion drops the message.
                                    val message = UbiMQTTMessage.fromChannel(jsonObject, JSONObject(), target.channel.channelId, Date())
                                    ULog("UbiMQTTServiceLog:messageArrived:Channel|${topic}:${message}")
                                    this@UbiMQTTClientService.message.send(message)
                                } catch (_: Exception) {

                                }
                            }
                            is SubscribeTarget.Account -> {
                                try {
                                    // fromAccount can return null, in which case nothing is sent.
                                    val message = UbiMQTTMessage.fromAccount(jsonObject)
                                    message?.let {
                                        ULog("UbiMQTTServiceLog:messageArrived:Account|${topic}:${message}")
                                        this@UbiMQTTClientService.message.send(message)
                                    }
                                } catch (_: Exception) {

                                }
                            }
                            SubscribeTarget.Pending -> {

                            }
                        }
                    }
                }

                override fun deliveryComplete(token: IMqttToken?) {
                    ULog("UbiMQTTServiceLog:deliveryComplete")
                }

                // Subscribing here means every successful connection, including one reported with
                // reconnect true, subscribes to the topic again.
                override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                    this@UbiMQTTClientService.status = UbiMQTTClientStatus.Connected
                    ULog("UbiMQTTServiceLog:connectComplete:status:${status}")
                    subscribe()
                }

                override fun disconnected(disconnectResponse: MqttDisconnectResponse?) {
                    this@UbiMQTTClientService.status = UbiMQTTClientStatus.Closed
                    ULog("UbiMQTTServiceLog:disconnected:status:${status}")
                }
            })

            // Stored before connect: connectComplete runs inside connect and subscribes through
            // this field. On failure the field goes back to null.
            this@UbiMQTTClientService.client = client
            client.connect(options)
        } catch (e: Exception) {
            // On failure, status carries the message, localised through the context for a
            // UbiError. The half-built client is disconnected if connected and then closed, and
            // the caller gets an UnexpectedWithMessage with the original exception's text.
            this@UbiMQTTClientService.client = null
            status = if (e is UbiError) {
                UbiMQTTClientStatus.Error(e.message(context))
            } else {
                UbiMQTTClientStatus.Error(e.message!!)
            }

            if (client.isConnected) {
                client.disconnect()
            }
            try {
                client.close()
            } catch (_: Exception) {

            }

            throw UbiError.UnexpectedWithMessage("Unexpected error: $e")
        }
    }

    /**
     * Errors such as no client, or a target with no topic (Pending, a channel without productId,
     * an account without userId), are only logged and never thrown.
     */
    fun subscribe() {
        try {
            val client = client ?: throw UbiError.UnexpectedWithMessage("Subscribe to topic failed.")
            val topic = target.topic ?: throw UbiError.UnexpectedWithMessage("Subscribe to topic failed.")

            ULog("UbiMQTTServiceLog:subscribe:${topic}")

            client.subscribe(topic, 1)
        } catch (e: Exception) {
            ULog("UbiMQTTServiceLog:subscribe:Exception:${e}")
        }
    }

    /**
     * Each step swallows its own exception so close is still attempted when disconnect fails, and
     * client ends as null; with no client it only resets the field.
     */
    fun shutdown() {
        try {
            client?.disconnect()
        } catch (_: Exception) {

        }
        try {
            client?.close()
        } catch (_: Exception) {

        }
        client = null
    }

    private fun isTLS(context: Context): Boolean {
        return URI(mqttEndpoint(context)).scheme == "wss"
    }

    private fun makeWSTlSClient(context: Context): MqttClient {
        val endpoint = mqttEndpoint(context)

        ULog("UbiMQTTServiceLog:makeWSTlSClient:$endpoint")

        return MqttClient(endpoint, mqttIdentifier, MemoryPersistence())
    }

    private fun makeWSClient(context: Context): MqttClient {
        val endpoint = mqttEndpoint(context)

        ULog("UbiMQTTServiceLog:makeWSClient:$endpoint")

        return MqttClient(endpoint, mqttIdentifier, MemoryPersistence())
    }

    companion object {
        /**
         * For example, with mqttEndpointHttps empty and mqttEndpoint set, mqttEndpoint is
         * returned; with both null or empty, the server's mqttWSTLSEndpoint is returned.
         */
        fun mqttEndpoint(context: Context): String {
            val productPCMqttEndpoint = UbiAuthService.shared().productTable?.mqttEndpointHttps
            val productMqttEndpoint = UbiAuthService.shared().productTable?.mqttEndpoint
            val placeholderEndpoint = UbiServer.current(context).mqttWSTLSEndpoint
            // HTTPS endpoint first, then the plain product endpoint, then the server default
            val finalEndpoint = if (productPCMqttEndpoint.isNullOrEmpty()) {
                if (productMqttEndpoint.isNullOrEmpty()) placeholderEndpoint else productMqttEndpoint
            } else {
                productPCMqttEndpoint
            }

            ULog("UbiMQTTServiceLog:mqttEndpoint:$finalEndpoint")

            return finalEndpoint
        }
    }

    data class MQTTMessageFromAccountReceived(val message: UbiMQTTMessage): UbiEventable

    /**
     * Describes what the connection listens to and derives the topic and credentials from it; for
     * Pending all three getters return null.
     */
    sealed class SubscribeTarget {
        val topic: String?
            get() {
                return when (this) {
                    is Channel -> {
                        // With productId 7 and channelId 42 the topic is
                        // /product/7/channel/42/status; a channel without productId gives null,
                        // and subscribe then only logs a failure.
                        channel.productId?.let {
                            "/product/$it/channel/${channel.channelId}/status"
                        }
                    }
                    is Account -> {
                        // The trailing # is the MQTT multi-level wildcard, so every feed under the
                        // user's channel_feeds is received.
                        account.userId?.let {
                            "/user/$it/channel_feeds/#"
                        } ?: run {
                            null
                        }
                    }
                    Pending -> null
                }
            }

        val username: String?
            get() {
                // The timestamp is whole seconds, since Date().time is in milliseconds and is
                // divided by 1000.
                return when (this) {
                    is Channel -> "c_id=${channel.channelId}|timestamp=${Date().time / 1000}"
                    is Account -> {
                        // An account without userId yields a null username.
                        account.userId?.let {
                            "user_id=${account.userId}|timestamp=${Date().time / 1000}"
                        }
                    }
                    Pending -> null
                }
            }

        val password: String?
            get() {
                // Both target kinds send token_id= followed by the token, which connect turns into
                // bytes for the MQTT password.
                return when (this) {
                    is Channel -> "token_id=$token"
                    is Account -> "token_id=$token"
                    Pending -> null
                }
            }

        data class Account(val account: UbiAccount, val token: String): SubscribeTarget()
        data class Channel(val channel: UbiChannel, val token: String): SubscribeTarget()
        data object Pending : SubscribeTarget()
    }
}
