/*
 * Pairs a sensor key with the channel field index it maps to, and looks up its profile in the auth
 * service's product table.
 */
package com.melrorio.android.iotconsole.entities.channel

import com.melrorio.android.iotconsole.entities.product_table.UbiSensorProfile
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import org.json.JSONObject

data class UbiChannelSensor(
    val key:String,
    var mappingFieldIndex: Int?
){
    /**
     * Index 3 gives "field3", and no index gives null.
     */
    val mappingFieldKey get() = if(mappingFieldIndex!=null) "field${mappingFieldIndex}" else null
    val profile get() = sensorProfiles[key]?:UbiSensorProfile.Empty
    /**
     * Read on each access, so profile falls back to the empty profile when there is no table or no
     * matching key.
     */
    private val sensorProfiles get()=UbiAuthService.shared().productTable?.sensorProfiles?:mutableMapOf<String,UbiSensorProfile>()
    companion object {
        private val Empty = UbiChannelSensor("",null)
        val empty get() = Empty
        // Each key becomes one sensor, and optInt gives 0 for a non-numeric value.
        fun fromJSONObject(jsonObject: JSONObject): List<UbiChannelSensor> {
            return jsonObject.keys().asSequence().mapIndexed { _, k ->
                UbiChannelSensor(
                    k!!,
                    jsonObject.optInt(k)
                )
            }.toList()
        }
    }
}
