package com.melrorio.android.iotconsole.environments

import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientStatus

/**
 * Latest status of the account MQTT client, copied here by AuthedUi for code outside its
 * composition (the About page). Null until AuthedUi first reports.
 */
object UbiGlobalMQTTStatus {
    var ubiGlobalMQTTStatus: UbiMQTTClientStatus? = null
}
