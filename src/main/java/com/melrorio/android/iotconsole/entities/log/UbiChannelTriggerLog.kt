/*
 * Turns the trigger-log records returned for one channel into typed entries, with display helpers
 * built on their fields. List fetches the records through the remote service, and fromJSONObject
 * converts each one. Any record that fails to convert is left out, so the result can be shorter
 * than the server's array, though it keeps the server's order.
 */
package com.melrorio.android.iotconsole.entities.log

import android.content.Context

import com.melrorio.android.iotconsole.entities.rule.enum_.UbiChannelRuleActionType
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.channel.listChannelTriggerLogs
import com.melrorio.android.iotconsole.services.utils.ULog
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Date

import org.json.JSONObject

data class UbiChannelTriggerLog(
  val actionFrequency: String?,
  val channelId: String?,
  val createdAt: Date?,
  val finishedAt: Date?,
  val log: Map<UbiChannelRuleActionType, ActionResult>,
  val ruleId: String?,
  val ruleName: String?,
  val ruleType: String?,
  val status: String?,
  val tActionFrequency: String?,
  val tRuleName: String?,
  val tRuleType: String?,
  val triggerField: String?,
  val triggerId: String,
  val triggerType: String?,
  val userId: String?,
  val value: String?)
{
  val computedLabel get() = tRuleName ?: "N/A"

  /**
   * A JSON null read through getString arrives as the text "null", so that text counts as having
   * no trigger field.
   */
  val hasTriggerField get() = triggerField != null && triggerField != "null"

  /**
   * For example, triggerField "temp" with a null value gives "temp: N/A".
   */
  val computedTriggerCondition get() = (triggerField ?: "N/A") + ": " + (value ?: "N/A")

  companion object {
    // Records are parsed independently, so one bad entry does not stop the others from being
    // returned.
    fun List(context: Context, channelId: String): List<UbiChannelTriggerLog> {
      val logs = UbiRemoteService.singleton.listChannelTriggerLogs(context, channelId)

      val result = mutableListOf<UbiChannelTriggerLog>()
      for (i in 0 until logs.triggers.length()) {
        try {
          val triggerObject = logs.triggers.getJSONObject(i)
          result.add(fromJSONObject(triggerObject))
        } catch (e: Exception) {
          // drop invalid logs
        }
      }

      return result
    }

    // getString throws when a key is missing, so each field read this way is required, and List
    // drops the record.
    private fun fromJSONObject(jsonObject: JSONObject): UbiChannelTriggerLog {
      ULog(message = "UbiChannelTriggerLog1:fromJSONObject:$jsonObject")
      val actionFrequency = jsonObject.getString("action_frequency")
      val channelId = jsonObject.getString("channel_id")
      // The timestamps are optional and are parsed only when a value is present.
      val createdAt = (jsonObject.tryGet("created_at") as String?)?.let { UbiParseDate(it) }
      val finishedAt = (jsonObject.tryGet("finished_at") as String?)?.let { UbiParseDate(it) }

      val log = mutableMapOf<UbiChannelRuleActionType, ActionResult>()
      @Suppress("SpellCheckingInspection")
      val jsonLog = try {
        JSONObject(jsonObject.getString("log"))
      } catch (e: Exception) {
        JSONObject()
      }
      // Keys that fromValue does not recognise, and values that are not strings, are skipped.
      for (key in jsonLog.keys()) {
        val actionType = UbiChannelRuleActionType.fromValue(key)
        val message = jsonLog.get(key) as? String
        if (actionType != null && message != null) {
          log[actionType] = ActionResult(message)
        }
      }

      // A JSON null rule_id becomes a real null, which isRuleDeleted relies on.
      val ruleId = jsonObject.getString("rule_id").takeUnless { jsonObject.isNull("rule_id") }
      val ruleName = jsonObject.getString("rule_name")
      val ruleType = jsonObject.getString("rule_type")
      val status = jsonObject.getString("status")
      val tActionFrequency = jsonObject.getString("t_action_frequency")
      val tRuleName = jsonObject.getString("t_rule_name")
      val tRuleType = jsonObject.getString("t_rule_type")
      // Only trigger_id maps a missing key to UbiError.InvalidHttpResponse rather than the JSON
      // exception.
      val triggerId = try {
        jsonObject.getString("trigger_id")
      } catch (e: Exception) {
        throw UbiError.InvalidHttpResponse
      }
      val triggerField = jsonObject.getString("trigger_field")
      val triggerType = jsonObject.getString("trigger_type")
      val userId = jsonObject.getString("user_id")
      val value = jsonObject.getString("value")

      return UbiChannelTriggerLog(
        actionFrequency,
        channelId,
        createdAt,
        finishedAt,
        log,
        ruleId,
        ruleName,
        ruleType,
        status,
        tActionFrequency,
        tRuleName,
        tRuleType,
        triggerField,
        triggerId,
        triggerType,
        userId,
        value)
    }
  }

  /**
   * A null rule id is the only signal of deletion: the record no longer points to a rule.
   */
  val isRuleDeleted get() = ruleId == null
}
