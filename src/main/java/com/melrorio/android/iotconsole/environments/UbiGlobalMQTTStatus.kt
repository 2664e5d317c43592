package com.melrorio.android.iotconsole.environments

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientStatus

/**
 * Latest status of the account MQTT client, copied here by AuthedUi for code outside its
 * composition (the About page, which recomposes when it changes). Null until AuthedUi first reports.
 */
object UbiGlobalMQTTStatus {
    var ubiGlobalMQTTStatus: UbiMQTTClientStatus? by mutableStateOf(null)
}
