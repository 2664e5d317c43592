/*
 * Collects the user's choices for a scheduled port action and turns them into the JSON body for a
 * schedule task. Each field is a Property with a label and, for most, a validator. The caller
 * fills portOptions before submitting. asJSONObjectForSchedule validates the fields, checks that
 * the chosen port is among portOptions, and builds the action command for the channel's product.
 * It then packs the command, the time of day and the repeat days into the JSON.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.form

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerType
import com.melrorio.android.iotconsole.entities.scheduler.SchedulerWeekday
import com.melrorio.android.iotconsole.entities.scheduler.string
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.hoursToMinutes
import com.melrorio.android.iotconsole.extensions.minute
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.base.UbiDataForm
import org.json.JSONObject
import java.util.Date

class UbiTaskDataFormSchedule: UbiDataForm() {
    /**
     * The chosen port must be in this list, or asJSONObjectForSchedule throws; while the list is
     * empty, no submission succeeds.
     */
    var portOptions: List<UbiActionCommandPort> = mutableListOf()
    var actionOptions: List<UbiTaskCommand.Action> = mutableListOf()
    /**
     * The empty port is the "nothing picked" default, so the validator fails until the user picks
     * a real port.
     */
    var s_port: Property<UbiActionCommandPort> = Property(
        value = UbiActionCommandPort.empty,
        label = R.string.Scheduler_Schedule_Port,
        validator = { if (it == UbiActionCommandPort.empty) throw UbiError.InvalidInput },
    )
    var action_1: Property<UbiTaskCommand.Action> = Property(
        value = UbiTaskCommand.Action.Empty,
        label = R.string.Scheduler_Schedule_Action,
        description = R.string.Scheduler_Actions_Description,
        validator = { if (it == UbiTaskCommand.Action.Empty) throw UbiError.InvalidInput },
    )
    /**
     * Read only when requireDuration is true; for other actions the value is ignored and 0 is
     * sent.
     */
    var f_time: Property<Int> = Property(
        value = 0,
        label = R.string.Scheduler_Schedule_Duration,
        description = R.string.Scheduler_Schedule_Duration_Description,
    )
    /**
     * Only the hour and minute are used, so the date part has no effect; the default, start of
     * today, gives 0.
     */
    var action_1_at: Property<Date> = Property(
        value = Date().startOfDay,
        label = R.string.Scheduler_Schedule_ActionAt,
    )
    /**
     * Defaults to a single run, and an empty selection fails validation.
     */
    var s_repeat: Property<List<SchedulerWeekday>> = Property(
        value = listOf(SchedulerWeekday.Once),
        label = R.string.Scheduler_Schedule_Repeat,
        validator = { if (it.isEmpty()) throw UbiError.InvalidInput },
    )

    /**
     * True only for the two duration toggles, which are the only actions that send f_time.
     */
    val requireDuration: Boolean
        get() = action_1.value == UbiTaskCommand.Action.ToggleOn_Duration ||
            action_1.value == UbiTaskCommand.Action.ToggleOff_Duration

    /**
     * Validation runs before any value is read, and f_time is validated only when the action needs
     * it.
     */
    suspend fun asJSONObjectForSchedule(context: Context, channel: UbiChannel): JSONObject {
        s_port.validate()
        action_1.validate()
        action_1_at.validate()
        s_repeat.validate()

        val port = s_port.value
        val duration = if (requireDuration) {
            f_time.validate()
            f_time.value
        } else 0
        if (portOptions.contains(port).not()) {
            throw UbiError.UnexpectedWithMessage("s_port not in available ports")
        }

        val action = action_1.value
        val command = UbiTaskCommand(
            action = action,
            f_time = duration,
            s_port = port,
        ).asCommandObjectFor(channel.qrcode.productId(context))
        // Time of day as minutes since midnight
        val timeInInt = action_1_at.value.hour.hoursToMinutes + action_1_at.value.minute
        // The time is sent as a decimal string, so 14:30 gives "870".
        return JSONObject(
            mapOf(
                "s_type" to SchedulerType.Schedule.key,
                "s_port" to port.key,
                "action_1" to command.stringify(),
                "action_1_at" to timeInInt.toString(),
                "s_repeat" to s_repeat.value.string,
            )
        )
    }

    companion object {
        /**
         * A getter rather than a stored value, so each access returns a new form and no two
         * callers share state.
         */
        val empty: UbiTaskDataFormSchedule
            get() {
                return UbiTaskDataFormSchedule()
            }
    }
}
