/*
 * Represents one group share: a share id, the shared group, and the account on the other side of
 * the share. The companion list functions ask UbiRemoteService for outgoing or incoming shares and
 * walk the returned groups JSON array. They turn each item into a UbiGroupSharing through
 * fromJSONObject and quietly skip any item that fails. The per-group variant fetches the full
 * outgoing list and filters it locally. removeSharing sends this share's id back to the remote
 * service for deletion.
 */
package com.melrorio.android.iotconsole.entities.group

import android.content.Context

import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.fromJSONObject
import com.melrorio.android.iotconsole.entities.account.computedLabel
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.group.listGroupsSharedToMe
import com.melrorio.android.iotconsole.services.remote.group.listGroupsSharingToOthers
import com.melrorio.android.iotconsole.services.remote.group.removeGroupShares

import org.json.JSONObject

data class UbiGroupSharing(
        var shareId: String,
        var group: UbiGroup,
        var relatedAccount: UbiAccount?
) {
    /**
     * Gives "N/A" both when relatedAccount is null and when the account's computedLabel is null.
     */
    val computedRelatedAccountLabel: String
        get() = relatedAccount?.let {
            it.computedLabel ?: "N/A"
        } ?: "N/A"

    suspend fun removeSharing(context: Context) {
        // removeGroupShares takes a list of ids, so the single shareId is wrapped in one.
        val ssids = mutableListOf(shareId)
        UbiRemoteService.singleton.removeGroupShares(context, ssids)
    }

    companion object {
        /**
         * Every call downloads all outgoing shares and then keeps only those whose group matches
         * groupId, so the result is empty when none match.
         */
        suspend fun listSharingsToOthers(context: Context, groupId: String): List<UbiGroupSharing> {
            return listSharingsToOthers(context).filter {
                (it.group.groupId == groupId)
            }
        }

        suspend fun listSharingsToOthers(context: Context): List<UbiGroupSharing> {
            val res = UbiRemoteService.singleton.listGroupsSharingToOthers(context)
            return mutableListOf<UbiGroupSharing>().also {
                for (index in 0 until res.groups.length()) {
                    // The empty catch drops any item that is not an object or that fromJSONObject
                    // rejects, so the result can be shorter than res.groups.
                    try {
                        val rawItem = res.groups.getJSONObject(index)
                        it.add(fromJSONObject(rawItem))
                    } catch (e: Exception) {
                    }
                }
            }
        }

        suspend fun listGroupsSharedToMe(context: Context): List<UbiGroupSharing> {
            val res = UbiRemoteService.singleton.listGroupsSharedToMe(context)
            return mutableListOf<UbiGroupSharing>().also {
                for (index in 0 until res.groups.length()) {
                    try {
                        val rawItem = res.groups.getJSONObject(index)
                        it.add(fromJSONObject(rawItem))
                    } catch (e: Exception) {
                    }
                }
            }
        }

        /**
         * The same JSON object is handed to both UbiGroup.fromJSONObject and
         * UbiAccount.fromJSONObject, and the group is flagged as shared access.
         */
        fun fromJSONObject(jsonObject: JSONObject): UbiGroupSharing {
            val shareId = jsonObject.optString("share_id")
            // optString returns an empty string for a missing key, so an absent or empty share_id
            // throws MalformedJSONData, which the list functions swallow.
            if (shareId == "") {
                throw UbiError.MalformedJSONData("share_id not found")
            }
            val ubiGroup = UbiGroup.fromJSONObject(jsonObject)
            ubiGroup.sharedAccessMark = true
            val relatedAccount = UbiAccount.fromJSONObject(jsonObject)
            return UbiGroupSharing(shareId, ubiGroup, relatedAccount)
        }
    }
}
