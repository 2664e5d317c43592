/*
 * Converts between sensor lists and JSON objects that map sensor keys to field indexes.
 */
package com.melrorio.android.iotconsole.entities.channel

import org.json.JSONObject

fun UbiChannelSensor.Companion.fromString(string:String):List<UbiChannelSensor>{
    // Invalid JSON gives an empty list instead of throwing.
    val obj = try{JSONObject(string)}catch (_:Exception){null}
    val output = arrayListOf<UbiChannelSensor>()
    obj?.keys()?.forEach {sensorKey ->
        output.add(UbiChannelSensor(sensorKey, obj.optInt(sensorKey)))
    }
    return output
}

/**
 * put with a null value removes the key, so sensors without an index are left out.
 */
val List<UbiChannelSensor>.asJSONObject:JSONObject get() {
    val obj = JSONObject()
    forEach {sensor ->
        obj.put(sensor.key,sensor.mappingFieldIndex)
    }
    return obj
}
