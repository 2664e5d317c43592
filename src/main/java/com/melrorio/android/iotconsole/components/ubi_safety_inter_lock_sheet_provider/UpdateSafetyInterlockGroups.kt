/*
 * Works out which safety-interlock group each lockable field belongs to and stores the answers in
 * groupsDict. The groups come from the channel metadata entry for metadataKey, as lists of
 * computed indexes. A field's group is the position of the first list that holds its
 * computedIndex, or null when no list does.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedIndex
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

internal fun updateSafetyInterlockGroups(
    animateTrigger: MutableState<Boolean>,
    metadataKey: UbiChannelMetadataKey?,
    channel: UbiChannel?,
    fieldsLockable: List<UbiChannelField>,
    groupsDict: MutableState<Map<UbiChannelField, Int?>>
): Unit {
    // This is set before the key check, so the flag turns on even when metadataKey is null and
    // groupsDict stays as it was.
    animateTrigger.value = true
    if (metadataKey != null) {
        val safetyInterlockGroups: List<List<Int>>? =
            channel?.metadata?.dict?.get(metadataKey)?.safetyInterlockGroups
        fieldsLockable.forEach { field ->
            var indexGroupOnly =
                safetyInterlockGroups?.indexOfFirst {
                    val computedIndex = field.computedIndex
                    computedIndex != null && it.contains(computedIndex)
                }
            if (indexGroupOnly == -1) {
                // NOTE: does not belong to any safety-interlock-group
                indexGroupOnly = null
            }
            // A fresh copy is written back to the state once for every field, and the held map
            // itself is never changed.
            val groups = groupsDict.value.toMutableMap()
            groups.put(field, indexGroupOnly)
            groupsDict.value = groups
        }

    }
}
