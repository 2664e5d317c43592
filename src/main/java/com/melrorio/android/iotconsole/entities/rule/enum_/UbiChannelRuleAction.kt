/*
 * Holds one rule action as a type plus two raw strings, and turns it into localized display text.
 * description picks which of actionValue and actionSubValue to read for each type. ActionValue
 * reads its single raw string as a semicolon-separated email list, a comma-separated phone list or
 * a plain string. ActionSubValue treats the literal text "null" as absent. The companion's all
 * builds one empty action per type, ordered by the type's sortIndex.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.local.UbiActionCommand

data class UbiChannelRuleAction(
    val actionType: UbiChannelRuleActionType,
    var actionValue: ActionValue = ActionValue(null),
    var actionSubValue: ActionSubValue = ActionSubValue(null),
) {

    /**
     * Delegates to the action type, so every action of one type sorts the same; all orders its
     * list by this value.
     */
    val sortIndex: Double
        get() = actionType.sortIndex


    /**
     * Starts from an empty string and fills it only when the type's required value exists, so a
     * missing value gives "". APP always gives "".
     */
    fun description(context: Context): String {

        var description = ""

        when (this.actionType) {
            // WhatsApp, SMS and Call need at least one number; for example, raw "111, 222" becomes
            // "111,222" in the text.
            UbiChannelRuleActionType.WhatsApp -> this.actionValue.mobiles.takeIf { it.isNotEmpty() }
                ?.let {
                    description = context.getString(
                        R.string.UbiChannelRuleAction_Description_WhatsApp, it.joinToString(",")
                    )
                }

            // A null target skips the whole branch. Otherwise the sub-value is parsed as a
            // command, and target and action become two lines joined by a newline.
            UbiChannelRuleActionType.Command -> this.actionValue.string?.let {
                val command = UbiActionCommand.fromString(this.actionSubValue.string)
                    .description(context)
                description = context.getString(
                    R.string.UbiChannelRuleAction_Description_Command_Target, it
                ) + "\n" + context.getString(
                    R.string.UbiChannelRuleAction_Description_Command_Action, command
                )
            }

            // Addresses are joined with ",\n" so each one sits on its own line. The body line is
            // added only when the sub-value is non-empty, and a stored "null" counts as empty.
            UbiChannelRuleActionType.Email -> this.actionValue.emails.takeIf { it.isNotEmpty() }
                ?.let {
                    description = context.getString(
                        R.string.UbiChannelRuleAction_Description_Email_To, it.joinToString(",\n")
                    )
                    this.actionSubValue.string.takeIf { x -> !x.isNullOrEmpty() }?.let { member ->
                        description += "\n${
                            context.getString(
                                R.string.UbiChannelRuleAction_Description_Email_Body, member
                            )
                        }"
                    }
                }

            UbiChannelRuleActionType.SMS -> this.actionValue.mobiles.takeIf { it.isNotEmpty() }
                ?.let {
                    description = context.getString(
                        R.string.UbiChannelRuleAction_Description_SMS, it.joinToString(",")
                    )
                }

            UbiChannelRuleActionType.Call -> this.actionValue.mobiles.takeIf { it.isNotEmpty() }
                ?.let {
                    description = context.getString(
                        R.string.UbiChannelRuleAction_Description_Call, it.joinToString(",")
                    )
                }

            // HTTP text is fixed and ignores both values.
            UbiChannelRuleActionType.HTTP -> description =
                context.getString(R.string.UbiChannelRuleAction_Description_HTTP)

            UbiChannelRuleActionType.Wechat -> description = this.actionValue.string ?: ""

            // Line reads the sub-value, unlike Wechat and Alexa, so a stored "null" yields "".
            UbiChannelRuleActionType.Line -> description = this.actionSubValue.string ?: ""

            UbiChannelRuleActionType.Alexa -> description = this.actionValue.string ?: ""

            UbiChannelRuleActionType.APP -> {}
        }

        return description
    }


    /**
     * All three views share raw, so setting one overwrites the others. For example, setting emails
     * to [a, b] stores "a;b", and mobiles then reads it back as the single entry "a;b".
     */
    data class ActionValue(var raw: String? = null) {

        /**
         * Each part is trimmed but empty parts are kept, so "a;;b" gives [a, "", b]. Null or empty
         * raw gives an empty list.
         */
        var emails: List<String>
            get() = this.raw?.takeIf { it.isNotEmpty() }?.split(";")?.map { it.trim() } ?: listOf()
            set(value) {
                this.raw = value.joinToString(";")
            }

        var mobiles: List<String>
            get() = this.raw?.takeIf { it.isNotEmpty() }?.split(",")?.map { it.trim() } ?: listOf()
            set(value) {
                this.raw = value.joinToString(",")
            }

        var string: String?
            get() = this.raw
            set(value) {
                this.raw = value
            }

        override fun toString(): String {
            return this.raw ?: ""
        }
    }

    /**
     * The string getter maps "null" to null, but toString returns raw unchanged, so it still
     * prints "null".
     */
    data class ActionSubValue(var raw: String? = null) {

        var string: String?
            get() = if (this.raw == "null") null else this.raw
            set(value) {
                this.raw = value
            }

        override fun toString(): String {
            return this.raw ?: ""
        }
    }

    companion object {
        /**
         * Builds fresh instances on every access. sortedBy is stable, so types with equal
         * sortIndex keep their enum order.
         */
        val all: List<UbiChannelRuleAction>
            get() = UbiChannelRuleActionType.entries.map {
                UbiChannelRuleAction(
                    actionType = it,
                    actionValue = ActionValue(null),
                    actionSubValue = ActionSubValue(null),
                )
            }.sortedBy { action -> action.sortIndex }
    }
}
