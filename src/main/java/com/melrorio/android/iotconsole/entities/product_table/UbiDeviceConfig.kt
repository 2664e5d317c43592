/*
 * Builds a device connection config (endpoint, backup IP, port, MQTT host, port and backup IP)
 * from a JSON object, and a null object yields the all-null empty config.
 */
package com.melrorio.android.iotconsole.entities.product_table

import org.json.JSONObject

data class UbiDeviceConfig(
        val endpoint:       String?,     //可以为空
        val backupIp:        String?,     //可以为空
        val port:            Int?,
        val mqttHost:        String?,     //可以为空
        val mqttPort:        Int?,
        val mqttBackupIp:    String?

)
{
    //region Deserialization
    companion object
    {
        // empty is a getter, so each read builds a new all-null instance rather than sharing one.
        @Suppress("MemberVisibilityCanBePrivate")
        val empty: UbiDeviceConfig get() = UbiDeviceConfig(null, null, null, null, null, null)

        fun fromJSONObject(jsonObject: JSONObject?): UbiDeviceConfig
        {
            if ( jsonObject == null ) { return empty }

            // optString gives an empty string, not null, for a missing key, so the String fields
            // are null only when the whole object is null. optInt gives 0 both for a missing key
            // and for an explicit 0, and both become null below.
            val endpoint = jsonObject.optString("endpoint")
            val iport = jsonObject.optInt("port")
            val backupIp = jsonObject.optString("backup_ip")

            val mqttHost = jsonObject.optString("mqtt-host")
            val mqttPort = jsonObject.optInt("mqtt-port")
            val mqttBackupIp = jsonObject.optString("mqtt-backup-ip")

            // A port of 0 means the field was missing
            return UbiDeviceConfig(endpoint,backupIp,if(iport==0)  null else iport ,mqttHost,if(mqttPort==0)  null else mqttPort,mqttBackupIp)
        }
    }//endregion
}
