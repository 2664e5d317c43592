/*
 * Models one device scheduler and builds its display text. fromJSONObject reads each JSON key:
 * missing ids, an unreadable type or an unknown status throw UbiError.MalformedJSONData, while the
 * other keys fall back to empty commands, null timestamps, zero or false. fromJSONArray runs it
 * per element and drops any element that fails. emptyOf builds a blank scheduler whose empty s_id
 * makes isNewScheduler true. computeDescriptionFor picks a primary and secondary text by s_type
 * from the port, actions, repeat days and counters.
 */
package com.melrorio.android.iotconsole.entities.scheduler

import android.content.Context
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each action keeps its command, start, duration and an optional parsed date from its _exe key;
 * channelId is the only field that can be reassigned after construction.
 */
data class UbiScheduler(
  // raw
  val s_id: String,
  val s_type: SchedulerType,
  val s_repeat: List<SchedulerWeekday>,
  val s_port: UbiActionCommandPort,
  val userId: String,
  var channelId: String,
  val s_status: SchedulerStatus,

  val action_1: UbiTaskCommand,
  val action_1_at: ActionTimestamp,
  val action_1_duration: ActionTimestamp,
  val action_1_exe: Date?,

  val action_2: UbiTaskCommand,
  val action_2_at: ActionTimestamp,
  val action_2_duration: ActionTimestamp,
  val action_2_exe: Date?,

  val createdAt: Date?,
  val updatedAt: Date?,
  val counter: Int?,
  val counter_max: Int?,
  val final_action: UbiTaskCommand,
  val final_action_at: ActionTimestamp,
  val daily_reset_counter: Boolean
) {

  data class Description(
    val primary: String,
    val secondary: String
  )

  /**
   * Schedule puts the start time first and "port: action, days" second; Countdown shows port and
   * action; Loop and LoopX chain both actions with their durations; any other type gets two empty
   * strings.
   */
  fun computeDescriptionFor(context: Context): Description {
    return when (s_type) {
      // If Once appears anywhere in s_repeat, the whole day list is replaced by the single Once
      // label, so a list holding Once and another day still shows only Once.
      SchedulerType.Schedule -> if (isRepeatOnce())
        Description(
          action_1_at.labelInHHMM,
          s_port.label(context) + ": " +
            action_1.description(context) + ", " + SchedulerWeekday.Once.label(context)
        )
      else
        Description(
          action_1_at.labelInHHMM,
          s_port.label(context) + ": " +
            action_1.description(context) + ", " + s_repeat.joinToString(",") { it.label(context) }
        )

      SchedulerType.Countdown -> Description(
        s_port.label(context),
        action_1.description(context)
      )

      SchedulerType.Loop, SchedulerType.LoopX -> Description(
        s_port.label(context),
        action_1.description(context) + action_1_duration.labelInTime(context) + ", " + action_2.description(context) + action_2_duration.labelInTime(
          context
        ).let {
          // With counter 3 and counter_max 10 the text ends in " (3/10)". A counter_max of 0,
          // which optInt also yields when the key is missing, hides the suffix.
          if (isInfinity() && counter != null && counter_max != null)
            listOf(it, "(${counter}/${counter_max})").joinToString(" ")
          else
            it
        }
      )

      else -> Description("", "")
    }
  }

  /**
   * True for emptyOf results, and also for parsed JSON whose s_id is an empty string.
   */
  val isNewScheduler get(): Boolean = this.s_id.isEmpty()

  private fun isInfinity(): Boolean = this.counter_max == null || this.counter_max != 0

  private fun isRepeatOnce(): Boolean = this.s_repeat.contains<SchedulerWeekday>(SchedulerWeekday.Once)

  companion object {
    @Throws(UbiError.MalformedJSONData::class)
    fun fromJSONObject(raw: JSONObject): UbiScheduler {
      // getString throws when a key is absent, and every such failure is rethrown as
      // MalformedJSONData naming the key.
      val s_id =
        try {
          raw.getString("s_id")
        } catch (_: Exception) {
          throw UbiError.MalformedJSONData("s_id not found")
        }
      val channelId =
        try {
          raw.getString("channel_id")
        } catch (_: Exception) {
          throw UbiError.MalformedJSONData("channel_id not found")
        }
      val userId =
        try {
          raw.getString("user_id")
        } catch (_: Exception) {
          throw UbiError.MalformedJSONData("user_id not found")
        }
      val s_type =
        try {
          SchedulerType.FromRaw(raw.getString("s_type"))
        } catch (_: Exception) {
          throw UbiError.MalformedJSONData("s_type not found")
        }

      // Splits a comma-separated value. If reading the key or mapping any token throws, the whole
      // list becomes empty rather than just skipping that token.
      val s_repeat =
        try {
          raw.getString("s_repeat").split(",").map { SchedulerWeekday.FromRaw(it) }
        } catch (_: Exception) {
          listOf()
        }

      // A missing port becomes an empty string, which is passed unchanged to UbiActionCommandPort.
      val s_port = raw.optString("s_port", "")
      // optString gives an empty string for a missing key, so that case also throws, with the
      // "Invalid s_status value" message.
      val s_status = raw.optString("s_status").let {
        SchedulerStatus.entries.firstOrNull { status -> status.rawValue == it }
          ?: throw UbiError.MalformedJSONData("Invalid s_status value: $it")
      } ?: throw UbiError.MalformedJSONData("s_status not found")

      val action_1 =
        try {
          UbiTaskCommand.fromString(raw.getString("action_1"))
        } catch (_: Exception) {
          UbiTaskCommand.empty
        }

      // Accepts either an integer of seconds or a date string. The date's milliseconds are divided
      // by 1000, so 1_700_000_000_500 ms becomes 1_700_000_000. If both attempts fail, null goes
      // to ActionTimestamp.
      val action_1_at =
        try {
          raw.getInt("action_1_at")
        }
        catch (_: Exception) {
          try {
            (UbiParseDate(raw.getString("action_1_at")).time / 1000).toInt()
          } catch (_: Exception) {
            null
          }
        }

      // optInt returns 0 when the key is missing or not numeric.
      val action_1_duration =
        raw.optInt("action_1_duration")

      // A non-string value makes the cast throw. That exception is not caught here and leaves
      // fromJSONObject, so fromJSONArray skips the element.
      val action_1_exe =
        raw.tryGet("action_1_exe").let {
          if (it != null) UbiParseDate(it as String) else null
        }

      val action_2 =
        try {
          UbiTaskCommand.fromString(raw.getString("action_2"))
        } catch (_: Exception) {
          UbiTaskCommand.empty
        }

      val action_2_at =
        try {
          raw.getInt("action_2_at")
        }
        catch (_: Exception) {
          try {
            (UbiParseDate(raw.getString("action_2_at")).time / 1000).toInt()
          } catch (_: Exception) {
            null
          }
        }

      val action_2_duration =
        raw.optInt("action_2_duration")

      val action_2_exe =
        raw.tryGet("action_2_exe").let {
          if (it != null) UbiParseDate(it as String) else null
        }

      val createdAt =
        raw.tryGet("created_at").let { if (it != null) UbiParseDate(it as String) else null }

      val updatedAt =
        raw.tryGet("updated_at").let { if (it != null) UbiParseDate(it as String) else null }

      // optInt never returns null, so parsed schedulers always carry numeric counters; null
      // counters come only from emptyOf.
      val counter =
        raw.optInt("counter")

      val counter_max =
        raw.optInt("counter_max")

      // An empty or missing value, or one that fails to parse, becomes the empty command.
      val final_action =
        try {
          raw.optString("final_action").let {
            if (it.isNotEmpty())
              UbiTaskCommand.fromString(it)
            else
              UbiTaskCommand.empty
          }
        } catch (_: Exception) {
          UbiTaskCommand.empty
        }

      val final_action_at = raw.optInt("final_action_at")
      val daily_reset_counter = try {
        raw.getBoolean("daily_reset_counter")
      } catch (_: Exception) {
        false
      }

      return UbiScheduler(
        s_id = s_id,
        s_type = s_type,
        s_repeat = s_repeat,
        s_port = UbiActionCommandPort(s_port),
        userId = userId,
        channelId = channelId,
        s_status = s_status,
        action_1 = action_1,
        action_1_at = ActionTimestamp(action_1_at),
        action_1_duration = ActionTimestamp(action_1_duration),
        action_1_exe = action_1_exe,
        action_2 = action_2,
        action_2_at = ActionTimestamp(action_2_at),
        action_2_duration = ActionTimestamp(action_2_duration),
        action_2_exe = action_2_exe,
        createdAt = createdAt,
        updatedAt = updatedAt,
        counter = counter,
        counter_max = counter_max,
        final_action = final_action,
        final_action_at = ActionTimestamp(final_action_at),
        daily_reset_counter = daily_reset_counter
      )
    }

    // Keeps the array order of the elements that parse. Entries that are not objects or that throw
    // are dropped silently, and an empty array gives an empty list.
    fun fromJSONArray(array: JSONArray): List<UbiScheduler> {
      val schedulers = mutableListOf<UbiScheduler>()

      for (i in 0 until array.length()) {
        try {
          val jsonObject = array.getJSONObject(i)
          schedulers.add(fromJSONObject(jsonObject))
        } catch(_: Exception) { }
      }

      return schedulers
    }

    // Loop and LoopX start with the weekdays set and every other type with onces. The port
    // defaults to port1, the status is Enabled and no timestamps or counters are set.
    fun emptyOf(type: SchedulerType, port: UbiActionCommandPort = UbiActionCommandPort("port1")): UbiScheduler {
      return UbiScheduler(
        s_id = "",
        s_type = type,
        s_repeat = if (type == SchedulerType.Loop || type == SchedulerType.LoopX) SchedulerWeekday.weekdays else SchedulerWeekday.onces,
        s_port = port,
        userId = "",
        channelId = "",
        s_status = SchedulerStatus.Enabled,

        action_1 = UbiTaskCommand.empty,
        action_1_at = ActionTimestamp.empty,
        action_1_duration = ActionTimestamp.empty,
        action_1_exe = null,

        action_2 = UbiTaskCommand.empty,
        action_2_at = ActionTimestamp.empty,
        action_2_duration = ActionTimestamp.empty,
        action_2_exe = null,

        createdAt = null,
        updatedAt = null,
        counter = null,
        counter_max = null,
        final_action = UbiTaskCommand.empty,
        final_action_at = ActionTimestamp.empty,
        daily_reset_counter = false
      )
    }
  }
}
