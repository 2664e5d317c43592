/*
 * Collects the inputs of a countdown task form and turns them into the JSON body for a countdown
 * schedule on a channel. The host fills portOptions and actionOptions and the user sets the
 * Property fields. asJSONObjectForSchedule then validates them, checks the port against
 * portOptions, encodes the action for the channel's product id, and packs the port key, encoded
 * action and trigger time into one object.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.form

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerType
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.hoursToMinutes
import com.melrorio.android.iotconsole.extensions.minute
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.base.UbiDataForm

import java.util.ArrayList
import java.util.Date

import org.json.JSONObject

class UbiTaskDataFormCountdown: UbiDataForm() {
    companion object {
        val empty: UbiTaskDataFormCountdown get() = UbiTaskDataFormCountdown()
    }

    var portOptions: List<UbiActionCommandPort> = ArrayList()
    var actionOptions: List<UbiTaskCommand.Action> = ArrayList()

    /**
     * Only the two duration actions use f_time; for every other action the duration is skipped and
     * sent as 0.
     */
    val requireDuration: Boolean
        get() = action_1.value == UbiTaskCommand.Action.ToggleOn_Duration || action_1.value == UbiTaskCommand.Action.ToggleOff_Duration

    var s_port = UbiDataForm.Property(UbiActionCommandPort.empty,
        label = R.string.Scheduler_Countdown_Port,
        validator = {v -> if (v == UbiActionCommandPort.empty) throw UbiError.InvalidInput }
    )

    var action_1 = UbiDataForm.Property(UbiTaskCommand.Action.Empty,
        label = R.string.Scheduler_Countdown_Action,
        description = R.string.Scheduler_Actions_Description,
        validator = {v -> if (v == UbiTaskCommand.Action.Empty) throw UbiError.InvalidInput }
    )

    var f_time = UbiDataForm.Property(0,
        label = R.string.Scheduler_Countdown_Duration,
        description = R.string.Scheduler_Countdown_Duration_Description,
    )

    /**
     * The validator rejects a time whose hour, converted with hoursToMinutes, plus its minute is
     * not positive.
     */
    var action_1_at = UbiDataForm.Property(Date().startOfDay,
        label = R.string.Scheduler_Countdown_ActionAt,
        description = R.string.Scheduler_Countdown_ActionAt_Description,
        validator = { v ->
            val diff = v.hour.hoursToMinutes + v.minute
            if (diff <= 0) throw UbiError.InvalidInput
        }
    )

    /**
     * Validation runs before any value is read.
     */
    suspend fun asJSONObjectForSchedule(context: Context, channel: UbiChannel): JSONObject {
        s_port.validate()
        action_1.validate()
        action_1_at.validate()

        // This shadows the property: from here on s_port means the selected port value, and
        // action_1 does the same below.
        val s_port = s_port.value

        val durationInMinutes = if(requireDuration) {
            f_time.validate()
            f_time.value
        } else 0

        // A port that passed its own validator is still rejected if it is not among the offered
        // options.
        if (!portOptions.contains(s_port)) throw UbiError.UnexpectedWithMessage("s_port not in available ports")
        val action_1 = action_1.value

        val a1 = UbiTaskCommand(action_1, durationInMinutes, s_port).let {
            try {
                it.asCommandObjectFor(channel.qrcode.productId(context)).stringify()
            } catch (exception: Exception) {
                throw UbiError.UnexpectedWithMessage("action_1 stringify failed")
            }
        }

        // The trigger time is sent as a string of minutes built from the hour and minute alone.
        val a1At = (action_1_at.value.hour.hoursToMinutes + action_1_at.value.minute).string

        return JSONObject(mapOf(
            "s_type" to SchedulerType.Countdown.key,
            "s_port" to s_port.key,
            "action_1" to a1,
            "action_1_at" to a1At,
        ))
    }
}
