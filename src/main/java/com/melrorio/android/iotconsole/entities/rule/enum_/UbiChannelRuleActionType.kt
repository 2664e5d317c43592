/*
 * Maps each rule action kind to the string stored for it, a string resource for its name, a
 * drawable for its icon, a sort weight and an enabled flag. isAvailable adds a check against the
 * current server for the messaging and voice kinds by reading flags from
 * UbiServer.current(context), while the other kinds always pass. fromValue turns a stored string
 * back into a constant.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiServer

/**
 * rawValue is the exact string that fromValue matches on. Line is stored as "line-notify", not as
 * its own name.
 */
enum class UbiChannelRuleActionType(val rawValue: String) {
    Command("command"),
    Email("email"),
    SMS("sms"),
    HTTP("http"),
    Call("call"),
    APP("app"),
    Wechat("wechat"),
    WhatsApp("whatsapp"),
    Line("line-notify"),
    Alexa("alexa");


    val label: Int
        get() {
            return when (this) {
                Command -> R.string.UbiChannelRuleActionType_Command
                Email -> R.string.UbiChannelRuleActionType_Email
                SMS -> R.string.UbiChannelRuleActionType_SMS
                HTTP -> R.string.UbiChannelRuleActionType_HTTP
                Call -> R.string.UbiChannelRuleActionType_Call
                APP -> R.string.UbiChannelRuleActionType_APP
                Wechat -> R.string.UbiChannelRuleActionType_Wechat
                WhatsApp -> R.string.UbiChannelRuleActionType_WhatsApp
                Line -> R.string.UbiChannelRuleActionType_Line
                Alexa -> R.string.UbiChannelRuleActionType_Alexa
            }
        }

    val icon: Int
        get() {
            return when (this) {
                Command -> R.drawable.ruleactiontype_command
                Email -> R.drawable.ruleactiontype_email
                SMS -> R.drawable.ruleactiontype_sms
                HTTP -> R.drawable.ruleactiontype_http
                Call -> R.drawable.ruleactiontype_call
                APP -> R.drawable.ruleactiontype_app
                Wechat -> R.drawable.ruleactiontype_wechat
                WhatsApp -> R.drawable.phone_bubble_left
                Line -> R.drawable.ruleactiontype_line
                Alexa -> R.drawable.ruleactiontype_alexa
            }
        }

    /**
     * A lower value means an earlier place when sorted ascending. APP (0.0) comes first and HTTP
     * (100.0) last. WhatsApp's 2.5 places it between Wechat (2.0) and Line (3.0) without
     * renumbering the others.
     */
    val sortIndex: Double
        get() {
            return when (this) {
                Command -> 7.0
                Email -> 1.0
                SMS -> 5.0
                HTTP -> 100.0
                Call -> 6.0
                APP -> 0.0
                Wechat -> 2.0
                WhatsApp -> 2.5
                Line -> 3.0
                Alexa -> 4.0
            }
        }

    /**
     * Only HTTP is disabled. This flag is fixed per kind, unlike isAvailable, which depends on the
     * server.
     */
    val isEnabled: Boolean
        get() {
            return when (this) {
                HTTP -> false
                else -> true
            }
        }

    /**
     * For each of the four gated kinds, UbiServer.current(context) is looked up again on every
     * call. Command, Email, SMS, HTTP, Call and APP return true here.
     */
    fun isAvailable(context: Context): Boolean {
        return when (this) {
            Wechat -> UbiServer.current(context).isSupportWechat
            WhatsApp -> UbiServer.current(context).isSupportWhatsApp
            Line -> UbiServer.current(context).isSupportLine
            Alexa -> UbiServer.current(context).isSupportAlexa
            else -> true
        }
    }

    companion object {
        /**
         * The comparison is exact and case-sensitive, so "line" and "Line" give null and only
         * "line-notify" gives Line.
         */
        fun fromValue(rawValue: String): UbiChannelRuleActionType? {
            return entries.firstOrNull { it.rawValue == rawValue }
        }
    }

}
