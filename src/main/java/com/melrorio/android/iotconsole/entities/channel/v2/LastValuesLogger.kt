package com.melrorio.android.iotconsole.entities.channel.v2

import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue

object LastValuesLogger {
    private var dict: MutableMap<String, UbiChannelLastValue> = emptyMap<String, UbiChannelLastValue>().toMutableMap()

    /**
     * Iterates the last value of each field that exists in the channel and stores it into the dictionary (cache),
     * replacing a cached value only when the new one is newer, or has the same date but a different value,
     * or when the cached one has no date.
     * Cached values stay after a field is removed from the channel, so [getSnapshot] can still return them.
     */
    fun takeSnapshot(channel: UbiChannel) {
        channel.computedFields.forEach { field ->
            val fieldKey = field.key
            // A field with no last value leaves its cached entry untouched.
            field.lastValue?.let { newLastValue ->
                val keyForDict = composeKey(channel, fieldKey)
                dict[keyForDict]?.let { cachedValue ->
                    val cachedDate = cachedValue.createdAt
                    val newDate = newLastValue.createdAt
                    // A new value without a date never replaces a dated cached one. Example: with
                    // cached (t=5, 20), new (t=5, 21) replaces it, but new (t=4, 22) is ignored.
                    if (cachedDate != null && newDate != null && cachedDate <= newDate) {
                        if (cachedDate == newDate && newLastValue.value != cachedValue.value) {
                            dict[keyForDict] = newLastValue
                        } else if (cachedDate < newDate) {
                            dict[keyForDict] = newLastValue
                        }
                    } else if (cachedValue.createdAt == null) {
                        dict[keyForDict] = newLastValue
                    }
                } ?: let {
                    dict[keyForDict] = newLastValue
                }
            }
        }
    }

    fun getSnapshot(channel: UbiChannel, fieldKey: String): UbiChannelLastValue? {
        val keyForDict = composeKey(channel, fieldKey)
        return dict[keyForDict]
    }

    /**
     * Keys pair the channel id with the field key, so equal field keys in different channels stay
     * apart.
     */
    private fun composeKey(channel: UbiChannel, fieldKey: String) = "${channel.channelId},$fieldKey"
}
