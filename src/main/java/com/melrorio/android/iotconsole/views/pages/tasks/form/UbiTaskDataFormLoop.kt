/*
 * Holds the editable settings of a repeating on/off cycle for one port and turns them into a JSON
 * body for a scheduler. Each setting is a Property with a label and sometimes a validator.
 * asJSONObjectForSchedule validates the settings and builds command strings for the two
 * alternating actions and the final action, using the channel's product id. It picks Loop or LoopX
 * from the summed durations. portOptions must be filled before building, because the chosen port
 * has to be one of them.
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
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.entities.scheduler.string
import com.melrorio.android.iotconsole.extensions.hour
import com.melrorio.android.iotconsole.extensions.hoursToMinutes
import com.melrorio.android.iotconsole.extensions.minute
import com.melrorio.android.iotconsole.extensions.startOfDay
import com.melrorio.android.iotconsole.extensions.string
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.base.UbiDataForm
import java.util.Date
import org.json.JSONObject

class UbiTaskDataFormLoop: UbiDataForm() {
    companion object { val empty get() = UbiTaskDataFormLoop() }
    /**
     * A count of 0 means the loop never stops. FromInt(null) gives CounterMax(0), labelled with
     * the Forever string, while FromInt(5) gives a label of "5".
     */
    data class CounterMax(val int: Int) {
        companion object {
            fun FromInt(int: Int?) = int?.let { CounterMax(int) } ?: forever
            val forever get() = CounterMax(0)
        }
        fun label(context: Context) = if (int == 0) context.getString(R.string.Scheduler_Loop_CounterMax_Forever) else this.int.string
    }
    enum class LoopAction { OnThenOff, OffThenOn;
        fun label(context: Context) = when (this) {
            OnThenOff -> context.getString(R.string.Scheduler_Loop_LoopAction_OnThenOff)
            OffThenOn -> context.getString(R.string.Scheduler_Loop_LoopAction_OffThenOn)
        }
        /**
         * The first element becomes action_1, which runs first in each cycle, and the second
         * becomes action_2.
         */
        val asActions: Pair<UbiTaskCommand.Action, UbiTaskCommand.Action> get() = when (this) {
            OnThenOff -> Pair(UbiTaskCommand.Action.ToggleOn, UbiTaskCommand.Action.ToggleOff)
            OffThenOn -> Pair(UbiTaskCommand.Action.ToggleOff, UbiTaskCommand.Action.ToggleOn)
        }
        companion object {
            @Throws(UbiError.NotFound::class)
            fun FromScheduler(scheduler: UbiScheduler): LoopAction {
                return if (
                    scheduler.action_1.action == UbiTaskCommand.Action.ToggleOn &&
                    scheduler.action_2.action == UbiTaskCommand.Action.ToggleOff
                ) OnThenOff
                else if (
                    scheduler.action_1.action == UbiTaskCommand.Action.ToggleOff &&
                    scheduler.action_2.action == UbiTaskCommand.Action.ToggleOn
                ) OffThenOn
                else throw UbiError.NotFound
            }
        }
    }
    /**
     * asJSONObjectForSchedule rejects a selected port that is not in this list.
     */
    var portOptions: List<UbiActionCommandPort> = arrayListOf()
    var finalActionOptions: List<UbiTaskCommand.Action> = arrayListOf()
    /**
     * Only the two timed final actions make finalAction_f_time part of the request.
     */
    val requireFinalActionDuration: Boolean get() =
        (finalAction.value == UbiTaskCommand.Action.ToggleOn_Duration || finalAction.value == UbiTaskCommand.Action.ToggleOff_Duration)
    // A cycle longer than one day needs the LoopX scheduler
    val inferredSchedulerType get() =
        ((this.action_on_duration.value + this.action_off_duration.value) > 24.hoursToMinutes)
        .let { isLoopX -> if (isLoopX) SchedulerType.LoopX else SchedulerType.Loop }
    /**
     * The default is the empty port, which the validator rejects, so a real port must be chosen
     * before building.
     */
    var s_port = Property(
        value = UbiActionCommandPort.empty,
        label = R.string.Scheduler_Loop_Port,
        validator = { value -> if (value == UbiActionCommandPort.empty) throw UbiError.InvalidInput }
    )
    var action = Property(value = LoopAction.OnThenOff, label = R.string.Scheduler_Loop_LoopAction)
    var finalAction = Property(
        value = UbiTaskCommand.Action.Empty,
        label = R.string.Scheduler_Loop_FinalAction,
        description = R.string.Scheduler_Actions_Description
    )
    var finalAction_f_time = Property(
        value = 0,
        label = R.string.Scheduler_Schedule_Duration,
        description = R.string.Scheduler_Loop_FinalAction_Duration_Description
    )
    var isEnabledActionBeginEnd = Property(
        value = false,
        label = R.string.Scheduler_Loop_ActionBeginEnd,
        description = R.string.Scheduler_Loop_ActionBeginEnd_Description
    )
    /**
     * Both bounds start at midnight today. Only their hour and minute are read, and only when
     * isEnabledActionBeginEnd is true.
     */
    var actionBegin = Property(value = Date().startOfDay, label = R.string.Scheduler_Loop_ActionBeginEnd_Begin)
    var actionEnd = Property(value = Date().startOfDay, label = R.string.Scheduler_Loop_ActionBeginEnd_End)
    /**
     * The accepted range is 1 through 21599. The default of 0 fails, so the user must enter a
     * value.
     */
    var action_on_duration = Property(
        value = 0,
        label = R.string.Scheduler_Loop_ToggleOnDuration,
        validator = { value -> if (value <= 0 || value >= 21600) { throw UbiError.InvalidInput } }
    )
    var action_off_duration = Property(
        value = 0,
        label = R.string.Scheduler_Loop_ToggleOffDuration,
        validator = { value -> if (value <= 0 || value >= 21600) { throw UbiError.InvalidInput } }
    )
    /**
     * An empty selection is rejected, but this is checked only when the inferred type is Loop.
     */
    var s_repeat = Property(
        value = listOf(SchedulerWeekday.Once),
        label = R.string.Scheduler_Loop_Repeat,
        description = R.string.Scheduler_Loop_Repeat_Description,
        validator = { value -> if (value.isEmpty()) { throw UbiError.InvalidInput } }
    )
    var counter_max = Property(value = CounterMax.forever, label = R.string.Scheduler_Loop_CounterMax)
    /**
     * Most settings are validated before any command is built, so bad input throws
     * UbiError.InvalidInput early. s_repeat is checked later, and a failing finalAction_f_time
     * falls back to 0 instead of throwing.
     */
    suspend fun asJSONObjectForSchedule(context: Context, channel: UbiChannel): JSONObject {
        this.s_port.validate()
        this.action.validate()
        this.finalAction.validate()
        this.actionBegin.validate()
        this.actionEnd.validate()
        this.action_on_duration.validate()
        this.action_off_duration.validate()
        val s_port = this.s_port.value
        // The port must match an entry in portOptions, so an empty portOptions makes every call
        // fail here.
        if (!this.portOptions.contains(s_port)) {
            throw UbiError.UnexpectedWithMessage("s_port not in available ports")
        }
        val (action_1, action_2) = action.value.asActions
        // Any failure while building the command is replaced by an error that names which action
        // failed.
        val action_1String = try {
            UbiTaskCommand(action_1, 0, s_port)
                .asCommandObjectFor(channel.qrcode.productId(context))
                .stringify()
        }
        catch (error: Exception) {
            throw UbiError.UnexpectedWithMessage("action_1 stringify failed")
        }
        val action_2String = try {
            UbiTaskCommand(action_2, 0, s_port)
                .asCommandObjectFor(channel.qrcode.productId(context))
                .stringify()
        }
        catch (error: Exception) {
            throw UbiError.UnexpectedWithMessage("action_2 stringify failed")
        }
        val firstDuration = this.action_on_duration.value
        val secondDuration = this.action_off_duration.value
        // Durations follow the action, not the position. With on 30 and off 10 under OffThenOn,
        // action_1 is ToggleOff, so action_1_duration is 10 and action_2_duration is 30.
        val action_1_duration = if (this.action.value == LoopAction.OnThenOff) firstDuration else secondDuration
        val action_2_duration = if (this.action.value == LoopAction.OnThenOff) secondDuration else firstDuration
        // A timed final action whose duration fails validation is sent with 0 rather than stopping
        // the build.
        val finalActionDuration = try {
            if (this.requireFinalActionDuration) {
                this.finalAction_f_time.validate()
                this.finalAction_f_time.value
            } else 0
        }
        catch (error: Exception) {
            0
        }
        val finalActionCommandString = try {
            UbiTaskCommand(this.finalAction.value, finalActionDuration, s_port)
                .asCommandObjectFor(channel.qrcode.productId(context))
                .stringify()
        }
        catch (error: Exception) {
            throw UbiError.UnexpectedWithMessage("finalAction stringify failed")
        }
        // Gives minutes since midnight. For example, a begin of 07:30 gives 7 hours in minutes
        // plus 30, which is 450 if hoursToMinutes multiplies by 60. When begin/end is disabled,
        // the cycle starts at 0.
        val action_1_at = if (this.isEnabledActionBeginEnd.value) {
            this.actionBegin.value.hour.hoursToMinutes + this.actionBegin.value.minute
        } else 0.hoursToMinutes
        // When begin/end is disabled, the end is the full day, 24.hoursToMinutes.
        val action_2_at = if (this.isEnabledActionBeginEnd.value) {
            val toEndOfDay0 = this.actionEnd.value.hour.hoursToMinutes + this.actionEnd.value.minute
            // An end time of midnight means the end of the day
            if (toEndOfDay0 == 0) 24.hoursToMinutes else toEndOfDay0
        } else 24.hoursToMinutes
        val schedulerType = inferredSchedulerType
        val s_repeat = this.s_repeat.value.string
        // Every value is sent as a string. These keys are common to both scheduler types, and
        // counter_max is sent as 0 for forever.
        val bodyList: ArrayList<Pair<String, String?>> = arrayListOf(
            "s_type" to schedulerType.key,
            "s_port" to s_port.key,
            "action_1" to action_1String,
            "action_1_duration" to action_1_duration.string,
            "action_2" to action_2String,
            "action_2_duration" to action_2_duration.string,
            "final_action" to finalActionCommandString,
            "counter_max" to this.counter_max.value.int.string
        )
        // Only Loop sends the repeat days and the user's begin/end minutes. LoopX ignores those
        // settings and always sends 0 to a full day.
        if (inferredSchedulerType == SchedulerType.Loop) {
            this.s_repeat.validate()
            bodyList.addAll(listOf(
                "s_repeat" to s_repeat,
                "action_1_at" to action_1_at.string,
                "action_2_at" to action_2_at.string
            ))
        }
        else bodyList.addAll(listOf(
            "action_1_at" to 0.hoursToMinutes.string,
            "action_2_at" to 24.hoursToMinutes.string
        ))
        // No key repeats in bodyList, so toMap keeps every entry.
        return JSONObject(bodyList.toMap())
    }
}
