/*
 * Parses the top-level product table JSON into its payload version and MQTT endpoints, then the
 * product and sensor profile dictionaries through their fromJSONAllDict helpers, then the device
 * config.
 */
package com.melrorio.android.iotconsole.entities.product_table

import com.melrorio.android.iotconsole.entities.product.UbiProductId
import com.melrorio.android.iotconsole.services.error.UbiError
import org.json.JSONObject

data class UbiProductTable(
        val payloadVersion: Int?,
        val mqttEndpoint: String?,
        val mqttEndpointHttps: String?,

        val productProfiles:    Map<UbiProductId, UbiProductProfile>,
        val sensorProfiles:     Map<String, UbiSensorProfile>,
        val deviceConfig:       UbiDeviceConfig
){
    //region Deserialization
    companion object
    {
        fun fromJSONObject(jsonObject: JSONObject): UbiProductTable
        {
            // optInt and optString never return null, so despite the nullable fields a missing
            // payload version becomes 0 and missing endpoints become empty strings.
            val payloadVersion      = jsonObject.optInt("payload-version")
            val mqttEndpoint        = jsonObject.optString("mqtt-endpoint")
            val mqttEndpointHttps   = jsonObject.optString("mqtt-endpoint-https")

            // Product Profiles
            val productProfileDict = jsonObject.optJSONObject("product-profiles")
                    ?: throw UbiError.InvalidProductProfile("product-profiles not available")

            // This is reached only when "product-profiles" holds an object; otherwise
            // InvalidProductProfile is thrown, and "sensor-profiles" below follows the same rule.
            val productProfiles = UbiProductProfile.fromJSONAllDict(productProfileDict)

            // Sensor Profiles
            val sensorProfileDict = jsonObject.optJSONObject("sensor-profiles")
                    ?: throw UbiError.InvalidProductProfile("sensor-profiles not available")
            val sensorProfiles =    UbiSensorProfile.   fromJSONAllDict(sensorProfileDict)

            // Device Config
            val deviceConfigObj = jsonObject.optJSONObject("device-config")
            // "device-config" is optional, and a missing object gives the all-null empty config
            // instead of throwing.
            val deviceConfig    =   UbiDeviceConfig.fromJSONObject(deviceConfigObj)

            return UbiProductTable(payloadVersion, mqttEndpoint, mqttEndpointHttps, productProfiles, sensorProfiles, deviceConfig)
        } //endregion
    }
}
