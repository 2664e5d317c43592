package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import org.json.JSONObject

fun Map<UbiChannelMetadataKey, UbiChannelMetadataValue>.asJSONObject(): JSONObject
{
    val result = JSONObject()

    // Walks the keys in enum order; keys missing from the map and values that are not Int, Double or
    // String are left out.
    for(item in UbiChannelMetadataKey.values()) {
        if(this[item] == null)
            continue
        
        when(val value = this[item]?.value)
        {
            is Int -> result.put(item.string, value)
            is Double -> result.put(item.string, value)
            is String -> result.put(item.string, value)    
        }
    }

    return result
}
