package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataValue
import org.json.JSONObject

fun asJSONObject(raw: Map<UbiChannelMetadataKey, UbiChannelMetadataValue>): JSONObject
{
    val result = JSONObject()

    // Walks the keys in enum order; keys missing from raw and values that are not Int, Double or
    // String are left out.
    for(item in UbiChannelMetadataKey.values()) {
        if(raw[item] == null)
            continue
        
        when(val value = raw[item]?.value)
        {
            is Int -> result.put(item.string, value)
            is Double -> result.put(item.string, value)
            is String -> result.put(item.string, value)    
        }
    }

    return result
}
