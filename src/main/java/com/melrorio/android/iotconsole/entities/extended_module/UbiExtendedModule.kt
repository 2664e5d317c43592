package com.melrorio.android.iotconsole.entities.extended_module

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val DEFAULT_EXTENDED_MODULE_INDEX:Double = 1000.0

@Throws(JSONException::class)
fun Map<String, List<UbiExtendedModule>>.getAsJSONObject():JSONObject{
    val json = JSONObject()
    for(key in keys){
        val modules = this[key]
        // Keys mapped to null are left out entirely; an empty list still produces an empty array,
        // preserving list order otherwise.
        if (modules != null) {
            val array = JSONArray()
            modules.map { it.getAsJSONObject() }.forEach {
                array.put(it)
            }

            json.put(key, array)
        }
    }
    return json
}
