/*
 * Represents the commands the console sends to a device as cases of one sealed type and converts
 * them to and from a flat JSON payload. Incoming text goes through CommandObject.fromString, which
 * reads each key into a nullable field plus a control list, and then from() matches the
 * combination of present fields to a case. Outgoing, commandObject builds the payload for a case
 * and stringify() writes it as JSON. allOf() builds the preset menu for a product, filtered
 * through isSupportedBy, and description() gives each case a localized label.
 */
package com.melrorio.android.iotconsole.entities.local

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.product.UbiFamily
import com.melrorio.android.iotconsole.entities.product.UbiProductId
import com.melrorio.android.iotconsole.extensions.computedTimeLabelBySeconds
import com.melrorio.android.iotconsole.extensions.computedTimeLabelOfDeciSeconds
import com.melrorio.android.iotconsole.services.error.UbiError
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each case maps to one device command payload, and from() and commandObject convert between
 * the two. Unknown keeps the raw JSON text so it can be shown and re-sent as is. Empty stands for
 * input that could not be parsed at all.
 */
sealed class UbiActionCommand {
    /**
     * Produced only when fromString fails to parse or convert its input; it maps back to
     * CommandObject.empty and no product supports it.
     */
    data object Empty : UbiActionCommand()
    /**
     * Written as cm_buzzer with no action, port or state, so from() reaches this case only when
     * the payload has no set_state/s_port pair and no cm_warning.
     */
    data class Beep(val seconds: Int) : UbiActionCommand()
    data class BeepFlash(val seconds: Int) : UbiActionCommand()
    data object ToggleOn : UbiActionCommand()
    data object ToggleOff : UbiActionCommand()
    /**
     * Duration in tenths of a second, written to f_time, so 50 means five seconds; from() never
     * builds this case with 0.
     */
    data class ToggleOnDuration(val deciSeconds: Int) : UbiActionCommand()
    data class ToggleOffDuration(val deciSeconds: Int) : UbiActionCommand()
    data class BeepFlashToggleOn(val seconds: Int) : UbiActionCommand()
    data class BeepFlashToggleOff(val seconds: Int) : UbiActionCommand()

    /**
     * Targets one named port through a single control list entry, unlike the flat toggles, which
     * always write port1.
     */
    data class ToggleOnMulti(val port: UbiActionCommandPort) : UbiActionCommand()
    data class ToggleOffMulti(val port: UbiActionCommandPort) : UbiActionCommand()
    data class ToggleOnMultiDuration(val port: UbiActionCommandPort, val deciSeconds: Int) : UbiActionCommand()
    data class ToggleOffMultiDuration(val port: UbiActionCommandPort, val deciSeconds: Int) : UbiActionCommand()
    /**
     * Switches port1 to port4 together in a single four-entry control list.
     */
    data object ToggleOnMulti1234 : UbiActionCommand()
    data object ToggleOffMulti1234 : UbiActionCommand()
    data object ToggleOnMulti12 : UbiActionCommand()
    data object ToggleOffMulti12 : UbiActionCommand()

    /**
     * Holds the payload as re-serialized by stringify(), so only the keys CommandObject reads
     * survive in it.
     */
    data class Unknown(val string: String) : UbiActionCommand()

    companion object {
        /**
         * The branch is chosen by whether control_list is empty, and inside each branch the first
         * matching test wins, so the order of the else-ifs decides the case. In the flat branch
         * the value of s_port is never compared, only its presence. For example, set_state 1,
         * s_port "port1" and f_time 0 skips both duration tests and, with no cm_warning, yields
         * ToggleOn.
         */
        fun from(commandObject: CommandObject) = when (commandObject.control_list.isEmpty()) {
            true -> {
                val set_state = commandObject.set_state
                val port = commandObject.s_port
                val f_time = commandObject.f_time // deci-seconds

                val cm_buzzer = commandObject.cm_buzzer
                val cm_warning = commandObject.cm_warning

                // An f_time of 0 counts as absent, so such a payload falls through to the later
                // tests.
                if (set_state == 1 && port != null && f_time != null && f_time != 0) {
                    ToggleOnDuration(f_time)
                } else if (set_state == 0 && port != null && f_time != null && f_time != 0) {
                    ToggleOffDuration(f_time)
                } else if (set_state == 1 && port != null && cm_warning != null) {
                    BeepFlashToggleOn(cm_warning)
                } else if (set_state == 0 && port != null && cm_warning != null) {
                    BeepFlashToggleOff(cm_warning)
                } else if (set_state == 1 && port != null) {
                    ToggleOn
                } else if (set_state == 0 && port != null) {
                    ToggleOff
                } else if (cm_warning != null) {
                    BeepFlash(cm_warning)
                } else if (cm_buzzer != null) {
                    Beep(cm_buzzer)
                } else {
                    // stringify() can throw UbiError.MalformedJSONData here; fromString catches it
                    // and returns Empty.
                    Unknown(commandObject.stringify())
                }
            }
            false -> {
                val controlList = commandObject.control_list
                // With two or more entries only positions 0 to 3 are compared, ports must appear
                // in order, and any f_time in the entries is ignored. A three-entry list all off
                // on port1 to port3 fails the four-port test, because the missing fourth entry
                // gives null, and then matches ToggleOffMulti12.
                if (controlList.size >= 2) {
                    val a_set_state = controlList[0].set_state
                    val b_set_state = controlList[1].set_state
                    val c_set_state = controlList.getOrNull(2)?.set_state
                    val d_set_state = controlList.getOrNull(3)?.set_state
                    val a_port = controlList[0].s_port
                    val b_port = controlList[1].s_port
                    val c_port = controlList.getOrNull(2)?.s_port
                    val d_port = controlList.getOrNull(3)?.s_port
                    // The four-port tests come before the two-port tests because the latter
                    // compare only the first two entries and would also match a full four-port
                    // list.
                    if (a_set_state == 0 && a_port == "port1"
                        && b_set_state == 0 && b_port == "port2"
                        && c_set_state == 0 && c_port == "port3"
                        && d_set_state == 0 && d_port == "port4")
                        ToggleOffMulti1234
                    else if (a_set_state == 1 && a_port == "port1"
                        && b_set_state == 1 && b_port == "port2"
                        && c_set_state == 1 && c_port == "port3"
                        && d_set_state == 1 && d_port == "port4")
                        ToggleOnMulti1234
                    else if (a_set_state == 0 && a_port == "port1"
                        && b_set_state == 0 && b_port == "port2")
                        ToggleOffMulti12
                    else if (a_set_state == 1 && a_port == "port1"
                        && b_set_state == 1 && b_port == "port2")
                        ToggleOnMulti12
                    else
                        Unknown(commandObject.stringify())
                } else {
                    // Only a list of exactly one entry gets here, since the list is non-empty and
                    // smaller than two; its s_port is passed on as is, whatever its value.
                    val controlObject = controlList.first()
                    val set_state = controlObject.set_state
                    val port = controlObject.s_port
                    val f_time = controlObject.f_time // deci-seconds

                    // As in the flat branch, an f_time of 0 gives the plain toggle instead of a
                    // duration.
                    if (set_state == 1 && port != null && f_time != null && f_time != 0) {
                        ToggleOnMultiDuration(UbiActionCommandPort(port), f_time)
                    } else if (set_state == 0 && port != null && f_time != null && f_time != 0) {
                        ToggleOffMultiDuration(UbiActionCommandPort(port), f_time)
                    } else if (set_state == 1 && port != null) {
                        ToggleOnMulti(UbiActionCommandPort(port))
                    } else if (set_state == 0 && port != null) {
                        ToggleOffMulti(UbiActionCommandPort(port))
                    } else {
                        Unknown(commandObject.stringify())
                    }
                }
            }
        }

        /**
         * A null string becomes "", which JSONObject rejects, so null, blank or malformed text all
         * give Empty; errors thrown from from() are caught here too.
         */
        fun fromString(string: String?) = try {
            from(CommandObject.fromString(string ?: ""))
        } catch (e: Exception) {
            Empty
        }

        /**
         * Starts from fixed presets of 10, 30 and 60 seconds plus the grouped toggles, adds
         * per-port toggles for the multi-port families, then drops whatever isSupportedBy rejects,
         * keeping list order. Duration variants are never offered here. If isBelongsTo is true
         * only for SP1, the result has 11 entries: three BeepFlash, ToggleOn, ToggleOff and three
         * each of BeepFlashToggleOn and BeepFlashToggleOff.
         */
        fun allOf(productId: UbiProductId): List<UbiActionCommand> {
            val list: MutableList<UbiActionCommand> = mutableListOf(
                Beep(10), Beep(30), Beep(60),
                BeepFlash(10), BeepFlash(30), BeepFlash(60),
                ToggleOn,
                ToggleOff,
                BeepFlashToggleOn(10), BeepFlashToggleOn(30), BeepFlashToggleOn(60),
                BeepFlashToggleOff(10), BeepFlashToggleOff(30), BeepFlashToggleOff(60),
                ToggleOnMulti1234,
                ToggleOffMulti1234,
                ToggleOnMulti12,
                ToggleOffMulti12,
            )
            // NR1 is tested first, so a product matching both families gets the four-port set; all
            // on-commands are added before all off-commands.
            if (productId isBelongsTo listOf(UbiFamily.NR1)) {
                listOf("port1", "port2", "port3", "port4").forEach {
                    list.add(ToggleOnMulti(UbiActionCommandPort(it)))
                }
                listOf("port1", "port2", "port3", "port4").forEach {
                    list.add(ToggleOffMulti(UbiActionCommandPort(it)))
                }
            } else if (productId isBelongsTo listOf(UbiFamily.NR2)) {
                listOf("port1", "port2").forEach {
                    list.add(ToggleOnMulti(UbiActionCommandPort(it)))
                }
                listOf("port1", "port2").forEach {
                    list.add(ToggleOffMulti(UbiActionCommandPort(it)))
                }
            }
            // The filter also removes grouped toggles for other families, since ToggleOnMulti1234
            // and the rest are in the base list for every product.
            return list.filter { it isSupportedBy productId }
        }
    }

    /**
     * Time values go through the seconds or deci-seconds label helpers matching each case's unit;
     * Unknown shows its stored JSON text unchanged.
     */
    fun description(context: Context) = when (this) {
        is Empty -> context.getString(R.string.UbiActionCommand_Empty)
        is Unknown -> string
        is Beep -> context.getString(R.string.UbiActionCommand_Beep, this.seconds.computedTimeLabelBySeconds(context))
        is BeepFlash -> context.getString(R.string.UbiActionCommand_Beep_Flash, this.seconds.computedTimeLabelBySeconds(context))
        is ToggleOn -> context.getString(R.string.UbiActionCommand_ToggleOn)
        is ToggleOff -> context.getString(R.string.UbiActionCommand_ToggleOff)
        is ToggleOnDuration -> context.getString(R.string.UbiActionCommand_ToggleOn_Duration, this.deciSeconds.computedTimeLabelOfDeciSeconds(context))
        is ToggleOffDuration -> context.getString(R.string.UbiActionCommand_ToggleOff_Duration, this.deciSeconds.computedTimeLabelOfDeciSeconds(context))
        is BeepFlashToggleOn -> context.getString(R.string.UbiActionCommand_Beep_Flash_ToggleOn, this.seconds.computedTimeLabelBySeconds(context))
        is BeepFlashToggleOff -> context.getString(R.string.UbiActionCommand_Beep_Flash_ToggleOff, this.seconds.computedTimeLabelBySeconds(context))

        is ToggleOnMulti -> context.getString(R.string.UbiActionCommand_ToggleOn_Multi, this.port.label(context))
        is ToggleOffMulti -> context.getString(R.string.UbiActionCommand_ToggleOff_Multi, this.port.label(context))
        is ToggleOnMultiDuration -> context.getString(R.string.UbiActionCommand_ToggleOn_Multi_Duration, this.port.label(context),
                this.deciSeconds.computedTimeLabelOfDeciSeconds(context))
        is ToggleOffMultiDuration -> context.getString(R.string.UbiActionCommand_ToggleOff_Multi_Duration, this.port.label(context),
            this.deciSeconds.computedTimeLabelOfDeciSeconds(context))
        is ToggleOnMulti1234 -> context.getString(R.string.UbiActionCommand_ToggleOn_Multi_1234)
        is ToggleOffMulti1234 -> context.getString(R.string.UbiActionCommand_ToggleOff_Multi_1234)
        is ToggleOnMulti12 -> context.getString(R.string.UbiActionCommand_ToggleOn_Multi_1234)
        is ToggleOffMulti12 -> context.getString(R.string.UbiActionCommand_ToggleOff_Multi_1234)
    }

    /**
     * Empty and Unknown are never supported, so allOf() never offers them; every other case is
     * allowed only for the families listed with it.
     */
    infix fun isSupportedBy(productId: UbiProductId) = when (this) {
        is Empty -> false
        is Unknown -> false

        is Beep -> productId isBelongsTo listOf(
            UbiFamily.GS1, UbiFamily.GS2, UbiFamily.WS1P, UbiFamily.WS1A,
            UbiFamily.NR1, UbiFamily.NR2
        )
        is BeepFlash -> productId isBelongsTo  listOf(
            UbiFamily.GS1, UbiFamily.GS2, UbiFamily.WS1ProB, UbiFamily.SP1,
            UbiFamily.NR1, UbiFamily.NR2
        )

        is ToggleOn -> productId isBelongsTo listOf(UbiFamily.SP1, UbiFamily.CB1)
        is ToggleOff -> productId isBelongsTo listOf(UbiFamily.SP1, UbiFamily.CB1)
        is ToggleOnDuration -> productId isBelongsTo listOf(UbiFamily.SP1)
        is ToggleOffDuration -> productId isBelongsTo listOf(UbiFamily.SP1)
        is BeepFlashToggleOn -> productId isBelongsTo listOf(UbiFamily.SP1)
        is BeepFlashToggleOff -> productId isBelongsTo listOf(UbiFamily.SP1)

        is ToggleOnMulti -> productId isBelongsTo listOf(UbiFamily.NR1, UbiFamily.NR2)
        is ToggleOffMulti -> productId isBelongsTo listOf(UbiFamily.NR1, UbiFamily.NR2)
        is ToggleOnMultiDuration -> productId isBelongsTo listOf(UbiFamily.NR1, UbiFamily.NR2)
        is ToggleOffMultiDuration -> productId isBelongsTo listOf(UbiFamily.NR1, UbiFamily.NR2)
        is ToggleOnMulti1234 -> productId isBelongsTo listOf(UbiFamily.NR1)
        is ToggleOffMulti1234 -> productId isBelongsTo listOf(UbiFamily.NR1)
        is ToggleOnMulti12 -> productId isBelongsTo listOf(UbiFamily.NR2)
        is ToggleOffMulti12 -> productId isBelongsTo listOf(UbiFamily.NR2)
    }

    /**
     * The flat toggles always write action "command" with s_port "port1", while from() accepts any
     * non-null s_port for them, so a flat toggle read from another port comes back out as port1.
     */
    val commandObject get() = when (this) {
        is Beep -> {
            // Only cm_buzzer is set, and stringify() omits null fields, so Beep(30) serializes to
            // an object holding cm_buzzer 30 and an empty control_list.
            CommandObject.init(cm_buzzer = this.seconds)
        }
        is BeepFlash -> {
            CommandObject.init(cm_warning = this.seconds)
        }
        is ToggleOn -> {
            CommandObject.init(action = "command", s_port = "port1", set_state = 1)
        }
        is ToggleOff -> {
            CommandObject.init(action = "command", s_port = "port1", set_state = 0)
        }
        is ToggleOnDuration -> {
            CommandObject.init(action = "command", s_port = "port1", set_state = 1, f_time = deciSeconds)
        }
        is ToggleOffDuration -> {
            CommandObject.init(action = "command", s_port = "port1", set_state = 0, f_time = deciSeconds)
        }
        is BeepFlashToggleOn -> {
            CommandObject.init(action = "command", s_port = "port1", set_state = 1, cm_warning = seconds)
        }
        is BeepFlashToggleOff -> {
            CommandObject.init(action = "command", s_port = "port1", set_state = 0, cm_warning = seconds)
        }

        is ToggleOnMulti -> {
            // The port is written both at the top level and in the single list entry; because the
            // list is non-empty, from() decides the case from the entry alone.
            CommandObject.init(action = "command", c_type = "app", s_port = port.key,
                control_list = port.key.let { CommandObject.ControlListItem(s_port = it, set_state = 1, f_time = null) }.let{ listOf(it) })
        }
        is ToggleOffMulti -> {
            CommandObject.init(action = "command", c_type = "app", s_port = port.key,
                control_list = port.key.let { CommandObject.ControlListItem(s_port = it, set_state = 0, f_time = null) }.let{ listOf(it) })
        }
        is ToggleOnMultiDuration -> {
            CommandObject.init(action = "command", c_type = "app", s_port = port.key,
                control_list = port.key.let { CommandObject.ControlListItem(s_port = it, set_state = 1, f_time = deciSeconds) }.let{ listOf(it) })
        }
        is ToggleOffMultiDuration -> {
            CommandObject.init(action = "command", c_type = "app", s_port = port.key,
                control_list = port.key.let { CommandObject.ControlListItem(s_port = it, set_state = 0, f_time = deciSeconds) }.let{ listOf(it) })
        }
        is ToggleOnMulti1234 -> {
            // No top-level s_port is set for the grouped toggles; the ports exist only in the
            // list, in the fixed order that from() checks.
            CommandObject.init(action = "command", c_type = "app",
                control_list = listOf("port1", "port2", "port3", "port4").map{
                    CommandObject.ControlListItem(s_port = it, set_state = 1, f_time = null) })
        }
        is ToggleOffMulti1234 -> {
            CommandObject.init(action = "command", c_type = "app",
                control_list = listOf("port1", "port2", "port3", "port4").map{
                CommandObject.ControlListItem(s_port = it, set_state = 0, f_time = null) })
        }
        is ToggleOnMulti12 -> {
            CommandObject.init(action = "command", c_type = "app",
                control_list = listOf("port1", "port2").map{
                    CommandObject.ControlListItem(s_port = it, set_state = 1, f_time = null) })
        }
        is ToggleOffMulti12 -> {
            CommandObject.init(action = "command", c_type = "app",
                control_list = listOf("port1", "port2").map{
                    CommandObject.ControlListItem(s_port = it, set_state = 0, f_time = null) })
        }

        is Unknown -> try {
            // Re-parses the stored text, falling back to the empty object when it is not valid
            // JSON.
            CommandObject.fromString(this.string)
        } catch (e: Exception) {
            CommandObject.empty
        }
        is Empty -> CommandObject.empty
    }

    /**
     * Each nullable field mirrors one JSON key and is null when that key is absent or unreadable;
     * control_list is never null and is empty when the key is missing.
     */
    data class CommandObject(
        val action: String?, // "command"
        val cm_buzzer: Int?, // seconds
        val cm_warning: Int?, // seconds
        val s_port: String?, // "port1"
        var f_time: Int?, // deci-seconds
        val set_state: Int?,
        val c_type: String?, // "app"
        val control_list: List<ControlListItem>,
    ) {
        /**
         * One per-port entry of control_list, with the same meaning of s_port, set_state and
         * f_time as the top-level fields.
         */
        data class ControlListItem(
            val s_port: String?, // "port1"
            val set_state: Int?,
            val f_time: Int?, // deci-seconds
        ) {
            companion object
        }

        companion object {
            /**
             * A getter, so each access builds a new instance with every field null and an empty
             * list.
             */
            val empty: CommandObject get() = CommandObject(null, null, null, null, null, null, null, listOf())

            /**
             * All arguments default to null or an empty list, so callers name only the keys a
             * command needs; the parameter order differs from the constructor's, which is why both
             * calls use named arguments.
             */
            fun init(
                action: String? = null,
                cm_buzzer: Int? = null,
                cm_warning: Int? = null,
                set_state: Int? = null,
                s_port: String? = null,
                f_time: Int? = null,
                c_type: String? = null,
                control_list: List<CommandObject.ControlListItem> = listOf(),
            ): CommandObject {
                return CommandObject(
                    action = action,
                    cm_buzzer = cm_buzzer,
                    cm_warning = cm_warning,
                    s_port = s_port,
                    f_time = f_time,
                    set_state = set_state,
                    c_type = c_type,
                    control_list = control_list,
                )
            }

            /**
             * Every key is read in its own try, so a missing or mistyped key yields null for that
             * field alone instead of failing the whole parse; org.json coerces where it can, so a
             * numeric string such as "30" reads as 30.
             */
            fun fromJSONObject(raw: JSONObject): CommandObject {
                val action = try { raw.getString("action") } catch (e: Exception) { null }
                val cm_buzzer = try { raw.getInt("cm_buzzer") } catch (e: Exception) { null }
                val cm_warning = try { raw.getInt("cm_warning") } catch (e: Exception) { null }
                val set_state = try { raw.getInt("set_state") } catch (e: Exception) { null }
                val s_port = try { raw.getString("s_port") } catch (e: Exception) { null }
                val f_time = try { raw.getInt("f_time") } catch (e: Exception) { null }
                val c_type = try { raw.getString("c_type") } catch (e: Exception) { null }
                val control_list = mutableListOf<ControlListItem>()
                // A missing or non-array control_list leaves the list empty, which sends from() to
                // its flat branch.
                try {
                    val rawControlList = raw.getJSONArray("control_list")
                    for (i in 0 until rawControlList.length()) {
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the array and later entries shift to earlier positions.
                        val rawControlListItem = rawControlList[i] as? JSONObject ?: continue
                        val cs_port = try { rawControlListItem.getString("s_port") } catch (e: Exception) { null }
                        val cset_state = try { rawControlListItem.getInt("set_state") } catch (e: Exception) { null }
                        val f_time = try { rawControlListItem.getInt("f_time") } catch (e: Exception) { null }
                        control_list.add(ControlListItem(s_port = cs_port, set_state = cset_state, f_time = f_time))
                    }
                } catch (_: Exception) {
                }
                return CommandObject(
                    action = action,
                    cm_buzzer = cm_buzzer,
                    cm_warning = cm_warning,
                    set_state = set_state,
                    s_port = s_port,
                    f_time = f_time,
                    c_type = c_type,
                    control_list = control_list,
                )
            }

            /**
             * Unlike fromJSONObject, this throws when the text is not a JSON object; fromString
             * and commandObject catch that.
             */
            fun fromString(string: String): CommandObject {
                val jsonObject = JSONObject(string)
                return fromJSONObject(jsonObject)
            }
        }

        /**
         * Null fields are left out, while control_list is always written, so every output carries
         * that key even for flat commands.
         */
        @Throws(Exception::class)
        fun stringify(): String {
            try {
                val jsonObject = JSONObject()
                this.action?.let { value -> jsonObject.put("action", value)}
                this.cm_buzzer?.let { value -> jsonObject.put("cm_buzzer", value) }
                this.cm_warning?.let { value -> jsonObject.put("cm_warning", value) }
                this.s_port?.let { value -> jsonObject.put("s_port", value) }
                this.f_time?.let { value -> jsonObject.put("f_time", value) }
                this.set_state?.let { value -> jsonObject.put("set_state", value) }
                this.c_type?.let { value -> jsonObject.put("c_type", value) }
                if (this.control_list.isNotEmpty()) {
                    val rawControlList = JSONArray()
                    for (it in this.control_list) {
                        val rawControlListItem = JSONObject()
                        // The same null rule applies to each entry, so an entry with no f_time
                        // serializes with only set_state and s_port.
                        it.f_time?.let { value -> rawControlListItem.put("f_time", value) }
                        it.set_state?.let { value -> rawControlListItem.put("set_state", value) }
                        it.s_port?.let { value -> rawControlListItem.put("s_port", value) }
                        rawControlList.put(rawControlListItem)
                    }
                    jsonObject.put("control_list", rawControlList)
                } else {
                    // An empty array instead of no key; reading it back still gives an empty list
                    // and the flat branch of from().
                    jsonObject.put("control_list", JSONArray())
                }
                return jsonObject.toString()
            } catch (e: Exception) {
                // Any failure is rethrown as UbiError.MalformedJSONData, with an empty message
                // when the cause has none.
                throw UbiError.MalformedJSONData(e.localizedMessage ?: "")
            }
        }
    }
}
