/*
 * Represents a channel group and wraps the remote group operations: create, rename, delete, list,
 * share, and changing which channels the group holds. Instances come from fromJSONObject, which
 * requires a non-empty group_id and stores only the count of the channels array. listChannels
 * fetches the group's channels, marks each one as shared and applies any virtual field data.
 * updateChannels builds on listChannels by removing every current channel and then adding the
 * given ones. Every network method is a suspend function that calls UbiRemoteService.singleton.
 */
package com.melrorio.android.iotconsole.entities.group

import android.content.Context
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.fromJSONObject
import com.melrorio.android.iotconsole.entities.channel.v2.updateVirtualFieldsFromJSONRaw
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.group.addGroupChannels
import com.melrorio.android.iotconsole.services.remote.group.deleteGroup
import com.melrorio.android.iotconsole.services.remote.group.listGroupChannels
import com.melrorio.android.iotconsole.services.remote.group.listGroups
import com.melrorio.android.iotconsole.services.remote.group.removeGroupChannels
import com.melrorio.android.iotconsole.services.remote.group.saveGroup
import com.melrorio.android.iotconsole.services.remote.group.shareGroups
import org.json.JSONArray
import org.json.JSONObject

data class UbiGroup(
    var groupId: String,
    var groupName: String,
    var totalChannels: Int,
    var sharedAccessMark: Boolean = false
) {
    /**
     * Falls back to the id when the name is empty; for example, name "" with id "g1" gives "g1".
     */
    val computedLabel: String
        get() = groupName.ifEmpty {
            groupId
        }

    /**
     * Sends the new name only and leaves this object's groupName unchanged.
     */
    suspend fun update(context: Context, groupName: String) {
        UbiRemoteService.singleton.saveGroup(context, this.groupId, groupName)
    }

    suspend fun delete(context: Context) {
        UbiRemoteService.singleton.deleteGroup(context, this.groupId)
    }

    suspend fun listChannels(context: Context): List<UbiChannel> {
        return UbiRemoteService.singleton.listGroupChannels(context, this.groupId).let { listGroupChannelsResponse ->
            listGroupChannelsResponse.channels.let { channelsRaw ->
                mutableListOf<UbiChannel>().apply {
                    for (i in 0 until channelsRaw.length()) {
                        // Each entry is parsed inside its own try, so a bad entry is skipped
                        // silently and the other channels are still returned.
                        try {
                            val currentChannel = channelsRaw.getJSONObject(i)
                            add(UbiChannel.fromJSONObject(currentChannel).also { channel ->
                                channel.sharedAccessMark = true
                                // Virtual fields are applied only when the response carries them,
                                // using the raw JSON of this same entry.
                                listGroupChannelsResponse.virtualFields?.let {
                                    channel.updateVirtualFieldsFromJSONRaw(
                                        currentChannel,
                                        it
                                    )
                                }
                            })
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Membership is replaced in two separate calls, a remove and then an add. If the add throws
     * after the remove succeeded, the group is left with no channels.
     */
    suspend fun updateChannels(context: Context, channels: List<UbiChannel>) {

        val ids = listChannels(context).map {
            it.channelId
        }

        // Skips the remove call when the group already has no channels.
        if (ids.isNotEmpty()) {
            UbiRemoteService.singleton.removeGroupChannels(context, this.groupId, ids)
        }

        channels.map {
            it.channelId
        }.takeIf {
            it.isNotEmpty()
        }?.let {
            UbiRemoteService.singleton.addGroupChannels(context, this.groupId, it)
        }

    }

    companion object {

        @Throws(UbiError.MalformedJSONData::class)
        fun fromJSONObject(jsonObject: JSONObject): UbiGroup {
            // Throws MalformedJSONData when group_id is missing or empty, before any object is
            // built.
            jsonObject.optString("group_id").takeIf { it != "" }
                ?: throw UbiError.MalformedJSONData("group_id not found")
            val groupId = jsonObject.optString("group_id")
            val groupName = jsonObject.optString("group_name", "")
            // Only the length of the channels array is kept, and it is 0 when the array is absent.
            val totalChannels = jsonObject.optJSONArray("channels")?.length() ?: 0

            return UbiGroup(
                groupId = groupId,
                groupName = groupName,
                totalChannels = totalChannels
            )
        }

        /**
         * Entries that are not objects are skipped. An object without group_id throws and ends the
         * whole listing.
         */
        private fun fromJSONArray(jsonArray: JSONArray): List<UbiGroup> =
            mutableListOf<UbiGroup>().also { groups ->
                for (i in 0 until jsonArray.length()) {
                    val item = jsonArray.get(i)
                    if (item is JSONObject) {
                        groups.add(fromJSONObject(item))
                    }
                }
            }

        /**
         * Creates a new group
         */
        suspend fun create(context: Context, groupName: String) {
            UbiRemoteService.singleton.saveGroup(context, groupName = groupName)
        }

        /**
         * List all groups
         */
        suspend fun List(context: Context): List<UbiGroup> {
            return UbiRemoteService.singleton.listGroups(context).groups.let { fromJSONArray(it) }
        }
    }

    /**
     * Throws UnexpectedWithMessage before any network call when the account has no userId. Only
     * this one group is shared.
     */
    suspend fun shareTo(context: Context, account: UbiAccount) {
        UbiRemoteService.singleton.shareGroups(
            context,
            listOf(groupId),
            account.userId ?: throw UbiError.UnexpectedWithMessage("No user_id found in account.")
        )
    }
}
