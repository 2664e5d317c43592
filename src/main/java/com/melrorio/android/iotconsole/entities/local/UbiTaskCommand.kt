/*
 * Holds one scheduled task step as an action, a time value `f_time` and a port, and converts it to
 * and from the `UbiActionCommand` model, choosing the command shape by product family.
 * `fromString` parses raw text into a `CommandObject`, turns that into a `UbiActionCommand` and
 * flattens it into the three fields. `asCommandObjectFor` goes the other way for a given product.
 * The per-family action lists in `Action` decide which choices a product offers, and `isValid`
 * checks `f_time` before a duration action is used.
 */
package com.melrorio.android.iotconsole.entities.local

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.entities.product.UbiProductId
import com.melrorio.android.iotconsole.extensions.computedTimeLabelOfDeciSeconds
import com.melrorio.android.iotconsole.services.error.UbiError

/**
 * All three fields are `var`, so an instance can be edited in place; copies made with `copy` share
 * the same `s_port` object.
 */
data class UbiTaskCommand(
    var action: Action, var f_time: Int, var s_port: UbiActionCommandPort
) {

    enum class Action {
        Empty,
        ToggleOn,
        ToggleOff,
        ToggleOn_Duration,
        ToggleOff_Duration;

        /**
         * `Empty` returns a fixed text instead of a string resource.
         */
        fun label(context: Context): String = when (this) {
            Empty -> "N/A"
            ToggleOn -> context.getString(R.string.TaskCommand_Action_ToggleOn)
            ToggleOff -> context.getString(R.string.TaskCommand_Action_ToggleOff)
            ToggleOn_Duration -> context.getString(R.string.TaskCommand_Action_ToggleOn_Duration)
            ToggleOff_Duration -> context.getString(R.string.TaskCommand_Action_ToggleOff_Duration)
        }

        /**
         * True only for the two duration actions, which are the only ones whose `f_time` is
         * checked or shown.
         */
        val requireDuration: Boolean
            get() = when (this) {
                ToggleOn_Duration, ToggleOff_Duration -> true
                else -> false
            }

        companion object {

            /**
             * Families are checked in order and the first match wins. SP1/CB1 get only the plain
             * toggles, NR1/NR2 also get the duration toggles, and any other product gets an empty
             * list.
             */
            fun allOf(productId: UbiProductId): List<Action> = when {
                productId.isBelongsTo(listOf(UbiFamily.SP1, UbiFamily.CB1)) ->
                    listOf(ToggleOn, ToggleOff)
                productId.isBelongsTo(listOf(UbiFamily.NR1, UbiFamily.NR2)) ->
                    listOf(ToggleOn, ToggleOff, ToggleOn_Duration, ToggleOff_Duration)
                else -> listOf()
            }

            /**
             * Both known families get only the plain toggles, so duration actions never appear
             * here.
             */
            fun allFinalActionsOf(productId: UbiProductId): List<Action> = when {
                productId.isBelongsTo(listOf(UbiFamily.SP1, UbiFamily.CB1)) ->
                    listOf(ToggleOn, ToggleOff)
                productId.isBelongsTo(listOf(UbiFamily.NR1, UbiFamily.NR2)) ->
                    listOf(ToggleOn, ToggleOff)
                else -> listOf()
            }
        }
    }

    val requireDuration: Boolean
        get() = action.requireDuration

    fun label(context: Context): String = action.label(context)

    /**
     * For example, `ToggleOn_Duration` with `f_time` 50 gives its label, a space, and 50 formatted
     * by the decisecond time-label extension. Other actions ignore `f_time`.
     */
    fun description(context: Context): String {
        return when {
            action.requireDuration -> {
                val time = f_time.computedTimeLabelOfDeciSeconds(context)
                "${label(context)} $time"
            }
            else -> label(context)
        }
    }

    /**
     * Non-duration actions pass whatever `f_time` holds. Duration actions need `f_time` between 10
     * and 65535 inclusive, so 5 fails and 10 passes.
     */
    fun isValid(): Boolean {
        return when (action) {
            Action.ToggleOn_Duration, Action.ToggleOff_Duration ->
                f_time in F_TIME_MIN..F_TIME_MAX
            else -> true
        }
    }

    /**
     * SP1/CB1 commands carry no port, while NR1/NR2 commands always carry `s_port`. An `Empty`
     * action or a product outside these families gives `UbiActionCommand.Empty`.
     */
    private fun asActionCommandFor(productId: UbiProductId): UbiActionCommand {
        return when {
            productId.isBelongsTo(listOf(UbiFamily.SP1, UbiFamily.CB1)) -> when (action) {
                Action.ToggleOn -> UbiActionCommand.ToggleOn
                Action.ToggleOff -> UbiActionCommand.ToggleOff
                Action.ToggleOn_Duration -> UbiActionCommand.ToggleOnDuration(f_time)
                Action.ToggleOff_Duration -> UbiActionCommand.ToggleOffDuration(f_time)
                else -> UbiActionCommand.Empty
            }
            productId.isBelongsTo(listOf(UbiFamily.NR1, UbiFamily.NR2)) -> when (action) {
                Action.ToggleOn -> UbiActionCommand.ToggleOnMulti(s_port)
                Action.ToggleOff -> UbiActionCommand.ToggleOffMulti(s_port)
                Action.ToggleOn_Duration -> UbiActionCommand.ToggleOnMultiDuration(
                    s_port,
                    f_time
                )
                Action.ToggleOff_Duration -> UbiActionCommand.ToggleOffMultiDuration(
                    s_port,
                    f_time
                )
                else -> UbiActionCommand.Empty
            }
            else -> UbiActionCommand.Empty
        }
    }

    fun asCommandObjectFor(productId: UbiProductId): UbiActionCommand.CommandObject {
        val result = asActionCommandFor(productId).commandObject
        // Overwrites the time on the returned object. A value of 0 becomes null, and any other
        // value is written even for non-duration actions.
        result.f_time = if (f_time == 0) null else f_time
        return result
    }

    companion object {
        const val F_TIME_MAX = 65535
        const val F_TIME_MIN = 10

        /**
         * A getter, so every access builds a new instance and edits to one never reach another.
         */
        val empty: UbiTaskCommand
            get() = UbiTaskCommand(
                action = Action.Empty,
                f_time = 0,
                s_port = UbiActionCommandPort.empty
            )

        @Throws(UbiError.MalformedJSONData::class)
        fun fromString(raw: String): UbiTaskCommand {
            val commandObject: UbiActionCommand.CommandObject?
            try {
                commandObject = UbiActionCommand.CommandObject.fromString(raw)
            } catch (e: Exception) {
                // unable to parse
                throw UbiError.MalformedJSONData(
                    "Parse commandObject for UbiTaskCommand failed."
                )
            }

            val actionCommand: UbiActionCommand? =
                commandObject?.let { UbiActionCommand.from(it) }

            // These defaults are kept when `actionCommand` is null or matches no branch, giving an
            // `Empty` action, 0 and an empty port.
            var (action, f_time, s_port) = Triple(
                Action.Empty, 0, UbiActionCommandPort.empty
            )
            // Multi-port variants map to the same `Action` as single-port ones and only add the
            // port, so the family is not recorded. `asCommandObjectFor` therefore needs the
            // product again to rebuild the right shape.
            when (actionCommand) {
                is UbiActionCommand.ToggleOn -> {
                    action = Action.ToggleOn
                }
                is UbiActionCommand.ToggleOff -> {
                    action = Action.ToggleOff
                }
                is UbiActionCommand.ToggleOnDuration -> {
                    action = Action.ToggleOn_Duration
                    f_time = actionCommand.deciSeconds
                }
                is UbiActionCommand.ToggleOffDuration -> {
                    action = Action.ToggleOff_Duration
                    f_time = actionCommand.deciSeconds
                }
                is UbiActionCommand.ToggleOnMulti -> {
                    action = Action.ToggleOn
                    s_port = actionCommand.port
                }
                is UbiActionCommand.ToggleOffMulti -> {
                    action = Action.ToggleOff
                    s_port = actionCommand.port
                }
                is UbiActionCommand.ToggleOnMultiDuration -> {
                    action = Action.ToggleOn_Duration
                    s_port = actionCommand.port
                    f_time = actionCommand.deciSeconds
                }
                is UbiActionCommand.ToggleOffMultiDuration -> {
                    action = Action.ToggleOff_Duration
                    s_port = actionCommand.port
                    f_time = actionCommand.deciSeconds
                }
                else -> {}
            }

            return UbiTaskCommand(
                action = action, f_time = f_time, s_port = s_port
            )
        }
    }
}
