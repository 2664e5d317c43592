/*
 * Holds two separate UbiMQTTClientService instances, created once when the object is first
 * accessed.
 */
package com.melrorio.android.iotconsole.views.pages.main

import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTClientService

object UbiMQTTClientObject {
    val mqttClientAccount = UbiMQTTClientService()
    val mqttClientChannel = UbiMQTTClientService()
}
