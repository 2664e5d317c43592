/*
 * Builds channel share records from JSON and wraps the remote calls that list and remove shares.
 * Each record holds the share ID, a channel parsed from the same flat JSON object and flagged as
 * shared access, the related account and the share_from and share_to strings. The two list methods
 * each call the remote service once, then parse every returned element with one of the two
 * parsers. An element that fails to parse is dropped. removeSharing sends this record's share ID
 * back to the service.
 */
package com.melrorio.android.iotconsole.entities.channel

import android.content.Context

import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.computedLabel
import com.melrorio.android.iotconsole.entities.account.fromJSONObject
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.fromJSONObject
import com.melrorio.android.iotconsole.entities.channel.v2.updateVirtualFieldsFromJSONRaw
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.sharing.listChannelSharingsToOthers
import com.melrorio.android.iotconsole.services.remote.sharing.listChannelsSharedToMe
import com.melrorio.android.iotconsole.services.remote.sharing.removeChannelShares

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

data class UbiChannelSharing(
    /**
     * @property shareId: The ID of the share relationship. Used to remove the share.
     */
    val shareId: String,
    val channel: UbiChannel,
    /**
     * @property relatedAccount: The account related with the share relationship.
     */
    val relatedAccount: UbiAccount?,
    val shareFrom: String?,
    val shareTo: String?,
) {
    companion object {
        @Throws(UbiError.MalformedJSONData::class)
        fun fromJSONObject(jsonObject: JSONObject): UbiChannelSharing {
            // Only share_id is checked up front. A missing share_from or share_to still parses,
            // because optString gives a default value for absent keys rather than throwing.
            if (!jsonObject.has("share_id"))
                throw UbiError.MalformedJSONData("share_id not found")

            val shareId = jsonObject.optString("share_id")
            val shareFrom = jsonObject.optString("share_from")
            val shareTo = jsonObject.optString("share_to")

            // The channel and the related account are both read from the same top-level object, so
            // one JSON element supplies the fields for both.
            val channel = UbiChannel.fromJSONObject(jsonObject)
            // The flag is set after parsing, so it applies to every channel built here whatever
            // the JSON contains.
            channel.sharedAccessMark = true

            val relatedAccount = UbiAccount.fromJSONObject(jsonObject)
            return UbiChannelSharing(shareId, channel, relatedAccount, shareFrom, shareTo)
        }

        @Throws(UbiError.MalformedJSONData::class)
        fun fromJSONObject(jsonObject: JSONObject, virtualFieldsRaw: JSONArray): UbiChannelSharing {
            if (!jsonObject.has("share_id"))
                throw UbiError.MalformedJSONData("share_id not found")

            val shareId = jsonObject.optString("share_id")
            val shareFrom = jsonObject.optString("share_from")
            val shareTo = jsonObject.optString("share_to")

            val channel = UbiChannel.fromJSONObject(jsonObject)
            channel.sharedAccessMark = true
            // Virtual fields are applied only after the base channel exists. They draw on both
            // this element and the array shared by the whole response.
            channel.updateVirtualFieldsFromJSONRaw(jsonObject, virtualFieldsRaw)

            val relatedAccount = UbiAccount.fromJSONObject(jsonObject)
            return UbiChannelSharing(shareId, channel, relatedAccount, shareFrom, shareTo)
        }

        @Throws(UbiError.InvalidURL::class, IOException::class)
        fun listSharingsToOthers(context: Context, channelId: String): List<UbiChannelSharing> {
            // Errors from the remote call are not caught here and reach the caller. The try block
            // below guards only the parsing of each element.
            val response = UbiRemoteService.singleton.listChannelSharingsToOthers(context, channelId)

            val sharingList = ArrayList<UbiChannelSharing>()
            for (i in 0 until response.channels.length()) {
                // Skip the broken element rather than fail.
                try {
                    val jsonObject = response.channels.getJSONObject(i)
                    val sharing = fromJSONObject(jsonObject)

                    sharingList.add(sharing)
                } catch (e: Exception) {
                    // Any exception, including MalformedJSONData, drops just this element. The
                    // list can be shorter than the response, or empty if every element fails.
                    continue
                }
            }

            return sharingList
        }

        /**
         * Same loop as listSharingsToOthers, but it uses the overload that also applies the
         * response's virtualFields to each channel.
         */
        fun listChannelsSharedToMe(context: Context): List<UbiChannelSharing> {
            val response = UbiRemoteService.singleton.listChannelsSharedToMe(context)

            val sharingList = ArrayList<UbiChannelSharing>()
            for (i in 0 until response.channels.length()) {
                // Skip the broken element rather than fail.
                try {
                    val jsonObject = response.channels.getJSONObject(i)
                    val sharing = fromJSONObject(jsonObject, response.virtualFields)

                    sharingList.add(sharing)
                } catch (e: Exception) {
                    continue
                }
            }

            return sharingList
        }
    }

    fun getComputedRelatedAccountLabel() : String {
        // Falls back to "N/A" when there is no related account or it yields no label.
        val label = relatedAccount?.computedLabel
        return if (label != null) label else "N/A"
    }

    fun removeSharing(context: Context) {
        // The remote call takes a list of share IDs, so this single share is wrapped in a
        // one-element list.
        val ids = listOf(shareId)
        UbiRemoteService.singleton.removeChannelShares(context, ids)
    }
}
