/*
 * Models an inbox message and wraps the remote account-message calls around it. fromJSONObject
 * turns one server record into a message, getAll lists and sorts them, and countUnread keeps only
 * the unread total of a listing. markAsRead and markAllAsRead pass straight to
 * UbiRemoteService.singleton. No result is kept, so each call asks the server again.
 */
package com.melrorio.android.iotconsole.entities.account_message

import android.content.Context

import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.account_message.listAccountMessages
import com.melrorio.android.iotconsole.services.remote.account_message.markAllAccountMessagesAsRead
import com.melrorio.android.iotconsole.services.remote.account_message.readAccountMessage
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Date

import org.json.JSONObject

/**
 * One message of the account's inbox. A message shows its subject and opens either its url or
 * its body.
 */
data class UbiAccountMessage(
    val messageId: String,
    val subject: String,
    val body: String,
    val url: String,
    val status: MessageStatus,
    val createdAt: Date?
) {
    enum class MessageStatus(val rawValue: String) {
        Unread("unread"),
        Read("read");

        companion object {
            /**
             * Only the exact raw "read" gives Read; "unread", null, an empty string or any unknown
             * value all count as Unread.
             */
            fun fromRaw(raw: String?): MessageStatus = if (raw == Read.rawValue) Read else Unread
        }
    }

    enum class MessageType(val rawValue: String) {
        All("all")
    }

    /**
     * Only the server is told: status is a val, so this instance keeps its old status.
     */
    fun markAsRead(context: Context) {
        UbiRemoteService.singleton.readAccountMessage(context, messageId)
    }

    companion object {
        fun fromJSONObject(raw: JSONObject): UbiAccountMessage {
            // optString gives an empty string for a missing key, so absent fields become empty. A
            // missing or unparseable created_at becomes null rather than throwing.
            return UbiAccountMessage(
                messageId = raw.optString("message_id"),
                subject = raw.optString("subject"),
                body = raw.optString("body"),
                url = raw.optString("url"),
                status = MessageStatus.fromRaw(raw.optString("status")),
                createdAt = raw.optString("created_at").let { if (it.isNotEmpty()) runCatching { UbiParseDate(it) }.getOrNull() else null }
            )
        }

        /** Every message of the account, newest first. */
        fun getAll(context: Context): List<UbiAccountMessage> {
            val messages = UbiRemoteService.singleton.listAccountMessages(context, MessageType.All.rawValue).messages
            // Entries that are not JSON objects are skipped, and messages with a null date sort
            // after all the dated ones.
            return (0 until messages.length())
                .mapNotNull { messages.optJSONObject(it)?.let { raw -> fromJSONObject(raw) } }
                .sortedByDescending { it.createdAt }
        }

        fun countUnread(context: Context, type: MessageType): Int {
            return UbiRemoteService.singleton.listAccountMessages(context, type.rawValue).totalUnread
        }

        fun markAllAsRead(context: Context) {
            UbiRemoteService.singleton.markAllAccountMessagesAsRead(context)
        }
    }
}
