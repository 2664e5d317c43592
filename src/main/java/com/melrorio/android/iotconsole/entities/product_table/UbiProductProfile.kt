/*
 * Describes a product's capabilities: available and alterable slot names, feature flags, named
 * integer power constants and constraint strings. The nested Feature enum ties each wire string,
 * such as "sync:th", to the channel metadata keys it controls, a localized label and description,
 * and the unit of those keys' values. The sync and mod list extensions at the end split a feature
 * list by the prefix of each wire string. An empty profile is also provided, on which every
 * hasFeature check is false.
 */
package com.melrorio.android.iotconsole.entities.product_table

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey

/**
 * Plain value holder whose equality comes from the data class, so two profiles parsed from
 * identical JSON compare equal only when their lists are in the same order.
 */
data class UbiProductProfile(
    val slotsAvailable: List<String>,
    val slotsAlterable: List<String>,
    val features: List<Feature>,
    val powerConstants: Map<String, Int>,
    val constraints: List<String>
) {
    /**
     * Each constant carries rawValue, the exact string used in product-table JSON. fromString
     * matches it with ==, so values must stay unique and match the JSON spelling, and renaming a
     * constant does not change what it parses from. The prefix before the colon classifies it:
     * "sync:" gives isSync, "mod:" gives isMod, and "ex:" gives neither.
     */
    enum class Feature(val rawValue: String) {
        /**
         * The three "ex:" features are neither sync nor mod, so both list extensions drop them,
         * and metadataKeys gives them no keys.
         */
        ExMqtt("ex:mqtt"),
        ExUsb("ex:usb"),
        ExFnDp("ex:fn_dp"),
        /**
         * Sync features fall back to seconds in getAtomicUnitOfKey unless a suffix or a specific
         * key overrides that.
         */
        SyncTH("sync:th"),
        SyncLight("sync:light"),
        SyncAcc("sync:acc"),
        SyncExt_T("sync:ext_t"),
        SyncRS485_TH("sync:rs485_th"),
        SyncRS485_STH("sync:rs485_sth"),
        SyncBattery("sync:battery"),
        SyncRS485_T("sync:rs485_t"),
        SyncRS485_LT("sync:rs485_lt"),
        SyncRS485_WS("sync:rs485_ws"),
        SyncRS485_CO2("sync:rs485_co2"),
        SyncPH("sync:ph"),
        SyncEC("sync:ec"),
        SyncGPS("sync:gps"),
        /**
         * These two features differ only in raw value and label, because metadataKeys gives both
         * the same no_net_fn key.
         */
        ModNoNet("mod:no_net"),
        ModNoNet_HW1("mod:hw1_no_net"),
        ModWifiMode("mod:wifi_mode"),
        ModDataLed("mod:data_led"),
        ModNetMode("mod:net_mode"),
        ModDRC("mod:drc"),
        SyncSW_E("sync:sw_e"),
        SyncSW_PC("sync:sw_pc"),
        SyncSW_ON("sync:sw_on"),
        /**
         * The "#ms" suffix on these three raw values is what getAtomicUnitOfKey tests, making
         * their keys millisecond values; without it they would resolve to seconds.
         */
        SyncSen("sync:sen#ms"),
        SyncSenCycle("sync:sen_cycle#ms"),
        SyncSenRes("sync:sen_res#ms"),
        SyncSenSta("sync:sen_sta"),
        ModDE_SW_S("mod:de_sw_s"),
        SyncRS485_IS("sync:rs485_is"),
        ModLEDMode("mod:led_mode"),
        SyncLED("sync:led"),
        SyncPS("sync:ps"),
        SyncTS("sync:ts"),
        SyncPMS("sync:pms"),
        SyncCO2("sync:co2"),
        SyncHCHO("sync:hcho"),
        SyncRS485_BP("sync:rs485_bp"),
        SyncRS485_SP("sync:rs485_sp"),
        SyncRS485_WD("sync:rs485_wd"),
        SyncRS485_RF("sync:rs485_rf"),
        SyncRS485_NPK("sync:rs485_npk"),
        SyncRS485_SEC("sync:rs485_sec"),
        SyncRS485_SPH("sync:rs485_sph"),
        SyncRS485_NH3("sync:rs485_nh3"),
        SyncRS485_H2S("sync:rs485_h2s"),
        SyncRS485_SS("sync:rs485_ss"),
        SyncRS485_LTH("sync:rs485_lth"),
        ModB_On("mod:b_on"),
        ModA_rope_length("mod:a_rope_length"),
        /**
         * These raw values drop the "rope_" part, for example "mod:a_resistance", so JSON must use
         * that spelling; the constant name plays no part in matching.
         */
        ModA_rope_resistance("mod:a_resistance"),
        ModB_rope_length("mod:b_rope_length"),
        ModB_rope_resistance("mod:b_resistance"),
        Sync485_ai("sync:485_ai"),
        ModAlarm_off("mod:alarm_off"),
        SyncRS485_LD("sync:rs485_ld"),
        SyncFN_485_FLU("sync:fn_485_flu"),
        /**
         * The "#s" suffix does not match the end-anchored "#ms" pattern, so this sync feature's
         * key resolves to seconds through the isSync fallback.
         */
        SyncFN_FLUID("sync:fn_fluid#s"),
        ModFLU_ERR_SW("mod:flu_err_sw"),
        ModPUMP_AC("mod:pump_ac"),
        ModPUMP_LOCK("mod:pump_lock"),
        ModDE_SW1_S("mod:de_sw1_s"),
        ModDE_SW2_S("mod:de_sw2_s"),
        ModDE_SW3_S("mod:de_sw3_s"),
        ModDE_SW4_S("mod:de_sw4_s"),
        ModNR1_IN1("mod:nr1_in1"),
        ModNR1_IN2("mod:nr1_in2"),
        ModNR1_IN3("mod:nr1_in3"),
        ModNR1_IN4("mod:nr1_in4"),
        /**
         * The NR2 port features use raw values without an "nr2" part ("sync:p1_e"), while
         * SyncNR2_IN3 and SyncNR2_IN4 below do include it.
         */
        SyncNR2_P1_E("sync:p1_e"),
        SyncNR2_P1_PC("sync:p1_pc"),
        SyncNR2_P2_E("sync:p2_e"),
        SyncNR2_P2_PC("sync:p2_pc"),
        ModNR2_MEAS_P1("mod:meas_p1"),
        ModNR2_MEAS_P2("mod:meas_p2"),
        SyncNR2_IN3("sync:nr2_in3"),
        SyncNR2_IN4("sync:nr2_in4"),
        ModTimezone("mod:time_zone"),
        ModWifiScan("mod:wifi_scan"),
        ModSafetyInterlock("mod:safety_interlock"),
        SyncDM("sync:dm"),
        SyncLD("sync:ld"),
        ModBuzzer("mod:buzzer"),
        SyncHR("sync:hr"),
        SyncSPO2("sync:spo2"),
        SyncHRV("sync:hrv"),
        SyncACCE("sync:acce"),
        SyncSTEP("sync:step");

        /**
         * This is an exhaustive when with no else, so a new Feature constant does not compile
         * until it gets a branch here and in label. Most features map to one key, but SyncAcc maps
         * to four. ModLEDMode returns led_mode plus fn_led, the same key SyncLED gives. ModNoNet
         * and ModNoNet_HW1 share no_net_fn. Keys collected from several features can therefore
         * repeat.
         */
        val metadataKeys: List<UbiChannelMetadataKey>
            get() = when (this) {
                ExMqtt -> emptyList()
                ExUsb -> emptyList()
                ExFnDp -> emptyList()
                SyncTH -> listOf(UbiChannelMetadataKey.fn_th)
                SyncLight -> listOf(UbiChannelMetadataKey.fn_light)
                SyncAcc -> listOf(
                    UbiChannelMetadataKey.thres_acc_min,
                    UbiChannelMetadataKey.fn_acc_act,
                    UbiChannelMetadataKey.fn_acc_tap1,
                    UbiChannelMetadataKey.fn_acc_tap2,
                )
                SyncExt_T -> listOf(UbiChannelMetadataKey.fn_ext_t)
                SyncRS485_TH -> listOf(UbiChannelMetadataKey.fn_485_th)
                SyncRS485_STH -> listOf(UbiChannelMetadataKey.fn_485_sth)
                SyncBattery -> listOf(UbiChannelMetadataKey.fn_battery)
                SyncRS485_T -> listOf(UbiChannelMetadataKey.fn_485_t)
                SyncRS485_LT -> listOf(UbiChannelMetadataKey.fn_485_lt)
                SyncRS485_WS -> listOf(UbiChannelMetadataKey.fn_485_ws)
                SyncRS485_CO2 -> listOf(UbiChannelMetadataKey.fn_485_co2)
                SyncPH -> listOf(UbiChannelMetadataKey.fn_ph)
                SyncEC -> listOf(UbiChannelMetadataKey.fn_ec)
                SyncGPS -> listOf(UbiChannelMetadataKey.fn_gps)
                ModNoNet -> listOf(UbiChannelMetadataKey.no_net_fn)
                ModNoNet_HW1 -> listOf(UbiChannelMetadataKey.no_net_fn)
                ModWifiMode -> listOf(UbiChannelMetadataKey.wifi_mode)
                ModDataLed -> listOf(UbiChannelMetadataKey.cg_data_led)
                ModNetMode -> listOf(UbiChannelMetadataKey.net_mode)
                ModDRC -> listOf(UbiChannelMetadataKey.fn_drc)
                SyncSW_E -> listOf(UbiChannelMetadataKey.fn_sw_e)
                SyncSW_PC -> listOf(UbiChannelMetadataKey.fn_sw_pc)
                SyncSW_ON -> listOf(UbiChannelMetadataKey.fn_sw_on)
                SyncSen -> listOf(UbiChannelMetadataKey.fn_sen)
                SyncSenCycle -> listOf(UbiChannelMetadataKey.fn_sen_cycle)
                SyncSenRes -> listOf(UbiChannelMetadataKey.fn_sen_res)
                SyncSenSta -> listOf(UbiChannelMetadataKey.fn_sen_sta)
                ModDE_SW_S -> listOf(UbiChannelMetadataKey.de_sw_s)
                SyncRS485_IS -> listOf(UbiChannelMetadataKey.fn_485_is)
                ModLEDMode -> listOf(UbiChannelMetadataKey.led_mode, UbiChannelMetadataKey.fn_led)
                SyncLED -> listOf(UbiChannelMetadataKey.fn_led)
                SyncPS -> listOf(UbiChannelMetadataKey.fn_ps)
                SyncTS -> listOf(UbiChannelMetadataKey.fn_ts)
                SyncPMS -> listOf(UbiChannelMetadataKey.fn_pms)
                SyncCO2 -> listOf(UbiChannelMetadataKey.fn_co2)
                SyncHCHO -> listOf(UbiChannelMetadataKey.fn_hcho)
                SyncRS485_BP -> listOf(UbiChannelMetadataKey.fn_485_bp)
                SyncRS485_SP -> listOf(UbiChannelMetadataKey.fn_485_sp)
                SyncRS485_WD -> listOf(UbiChannelMetadataKey.fn_485_wd)
                SyncRS485_RF -> listOf(UbiChannelMetadataKey.fn_485_rf)
                SyncRS485_NPK -> listOf(UbiChannelMetadataKey.fn_485_npk)
                SyncRS485_SEC -> listOf(UbiChannelMetadataKey.fn_485_sec)
                SyncRS485_SPH -> listOf(UbiChannelMetadataKey.fn_485_sph)
                SyncRS485_NH3 -> listOf(UbiChannelMetadataKey.fn_485_nh3)
                SyncRS485_H2S -> listOf(UbiChannelMetadataKey.fn_485_h2s)
                SyncRS485_SS -> listOf(UbiChannelMetadataKey.fn_485_ss)
                SyncRS485_LTH -> listOf(UbiChannelMetadataKey.fn_485_lth)
                ModB_On -> listOf(UbiChannelMetadataKey.fn_b_on)
                ModA_rope_length -> listOf(UbiChannelMetadataKey.fn_a_rope_length)
                ModA_rope_resistance -> listOf(UbiChannelMetadataKey.fn_a_resistance)
                ModB_rope_length -> listOf(UbiChannelMetadataKey.fn_b_rope_length)
                ModB_rope_resistance -> listOf(UbiChannelMetadataKey.fn_b_resistance)
                Sync485_ai -> listOf(UbiChannelMetadataKey.fn_485_ai)
                ModAlarm_off -> listOf(UbiChannelMetadataKey.fn_alarm_off)
                SyncRS485_LD -> listOf(UbiChannelMetadataKey.fn_485_ld)
                SyncFN_485_FLU -> listOf(UbiChannelMetadataKey.fn_485_flu)
                SyncFN_FLUID -> listOf(UbiChannelMetadataKey.fn_fluid)
                ModFLU_ERR_SW -> listOf(UbiChannelMetadataKey.flu_err_sw)
                ModPUMP_AC -> listOf(UbiChannelMetadataKey.fn_pump_ac)
                ModPUMP_LOCK -> listOf(UbiChannelMetadataKey.fn_pump_lock)
                ModDE_SW1_S -> listOf(UbiChannelMetadataKey.de_sw1_s)
                ModDE_SW2_S -> listOf(UbiChannelMetadataKey.de_sw2_s)
                ModDE_SW3_S -> listOf(UbiChannelMetadataKey.de_sw3_s)
                ModDE_SW4_S -> listOf(UbiChannelMetadataKey.de_sw4_s)
                ModNR1_IN1 -> listOf(UbiChannelMetadataKey.nr1_in1)
                ModNR1_IN2 -> listOf(UbiChannelMetadataKey.nr1_in2)
                ModNR1_IN3 -> listOf(UbiChannelMetadataKey.nr1_in3)
                ModNR1_IN4 -> listOf(UbiChannelMetadataKey.nr1_in4)
                SyncDM -> listOf(UbiChannelMetadataKey.fn_dm)
                SyncLD -> listOf(UbiChannelMetadataKey.fn_ld)
                ModBuzzer -> listOf(UbiChannelMetadataKey.buzzer)
                SyncHR -> listOf(UbiChannelMetadataKey.fn_hr)
                SyncSPO2 -> listOf(UbiChannelMetadataKey.fn_spo2)
                SyncHRV -> listOf(UbiChannelMetadataKey.fn_hrv)
                SyncACCE -> listOf(UbiChannelMetadataKey.fn_acce)
                SyncSTEP -> listOf(UbiChannelMetadataKey.fn_step)
                ModTimezone -> listOf(UbiChannelMetadataKey.time_zone)
                ModWifiScan -> listOf(UbiChannelMetadataKey.wifi_scan)
                ModSafetyInterlock -> listOf(UbiChannelMetadataKey.lock)
                SyncNR2_P1_E -> listOf(UbiChannelMetadataKey.fn_p1_e)
                SyncNR2_P1_PC -> listOf(UbiChannelMetadataKey.fn_p1_pc)
                SyncNR2_P2_E -> listOf(UbiChannelMetadataKey.fn_p2_e)
                SyncNR2_P2_PC -> listOf(UbiChannelMetadataKey.fn_p2_pc)
                ModNR2_MEAS_P1 -> listOf(UbiChannelMetadataKey.meas_p1)
                ModNR2_MEAS_P2 -> listOf(UbiChannelMetadataKey.meas_p2)
                SyncNR2_IN3 -> listOf(UbiChannelMetadataKey.fn_nr2_in3)
                SyncNR2_IN4 -> listOf(UbiChannelMetadataKey.fn_nr2_in4)
            }

        /**
         * Both are plain prefix tests on rawValue, so new constants are classified correctly as
         * long as their raw value follows the prefix convention; getAtomicUnitOfKey and the sync
         * list extension both rely on isSync.
         */
        val isSync: Boolean
            get() = rawValue.startsWith("sync:")

        val isMod: Boolean
            get() = rawValue.startsWith("mod:")

        /**
         * Unlike label, this when has an else. Only the listed ex and mod features get a
         * description, and every other feature, including any new constant, returns an empty
         * string rather than failing to compile.
         */
        fun uiDescription(context: Context): String {
            return when (this) {
                ExFnDp -> context.getString(R.string.Feature_fn_dp_Description)
                ModNoNet -> context.getString(
                    R.string.Feature_no_net_Description
                )
                ModNoNet_HW1 -> context.getString(
                    R.string.Feature_hw1_no_net_Description
                )
                ModDataLed -> context.getString(R.string.Feature_data_led_Description)
                ModNetMode -> context.getString(R.string.Feature_net_mode_Description)
                ModDRC -> context.getString(R.string.Feature_drc_Description)
                // The five DE switch features share one description, although label gives each its
                // own string; the rope resistance and NR1 input groups below work the same way.
                ModDE_SW_S, ModDE_SW1_S, ModDE_SW2_S, ModDE_SW3_S, ModDE_SW4_S -> context.getString(
                    R.string.Feature_de_sw_Description
                )
                ModA_rope_resistance, ModB_rope_resistance -> context.getString(
                    R.string.Feature_rope_resistance_Description
                )
                ModAlarm_off -> context.getString(R.string.Feature_alarm_off_Description)
                ModNR1_IN1, ModNR1_IN2, ModNR1_IN3, ModNR1_IN4 -> context.getString(
                    R.string.Feature_nr1_in_Description
                )
                ModTimezone -> context.getString(R.string.Feature_time_zone_Description)
                ModWifiScan -> context.getString(R.string.Feature_wifi_scan_Description)
                ModSafetyInterlock -> context.getString(R.string.Feature_lock_Description)
                else -> ""
            }
        }

        /**
         * Exhaustive like metadataKeys, so each constant needs its own string resource here.
         * Resource names mostly follow the raw value, for example "sync:sen#ms" maps to
         * Feature_sync_sen_ms.
         */
        fun label(context: Context): String {
            return when (this) {
                ExMqtt -> context.getString(R.string.Feature_ex_mqtt)
                ExUsb -> context.getString(R.string.Feature_ex_usb)
                ExFnDp -> context.getString(R.string.Feature_ex_fn_dp)
                SyncTH -> context.getString(R.string.Feature_sync_th)
                SyncLight -> context.getString(R.string.Feature_sync_light)
                SyncAcc -> context.getString(R.string.Feature_sync_acc)
                SyncExt_T -> context.getString(R.string.Feature_sync_ext_t)
                SyncRS485_TH -> context.getString(R.string.Feature_sync_rs485_th)
                SyncRS485_STH -> context.getString(R.string.Feature_sync_rs485_sth)
                SyncBattery -> context.getString(R.string.Feature_sync_battery)
                SyncRS485_T -> context.getString(R.string.Feature_sync_rs485_t)
                SyncRS485_LT -> context.getString(R.string.Feature_sync_rs485_lt)
                SyncRS485_WS -> context.getString(R.string.Feature_sync_rs485_ws)
                SyncRS485_CO2 -> context.getString(R.string.Feature_sync_rs485_co2)
                SyncPH -> context.getString(R.string.Feature_sync_ph)
                SyncEC -> context.getString(R.string.Feature_sync_ec)
                SyncGPS -> context.getString(R.string.Feature_sync_gps)
                ModNoNet -> context.getString(R.string.Feature_mod_no_net)
                ModNoNet_HW1 -> context.getString(R.string.Feature_hw1_no_net)
                ModWifiMode -> context.getString(R.string.Feature_mod_wifi_mode)
                ModDataLed -> context.getString(R.string.Feature_mod_data_led)
                ModNetMode -> context.getString(R.string.Feature_mod_net_mode)
                ModDRC -> context.getString(R.string.Feature_mod_drc)
                SyncSW_E -> context.getString(R.string.Feature_sync_sw_e)
                SyncSW_PC -> context.getString(R.string.Feature_sync_sw_pc)
                SyncSW_ON -> context.getString(R.string.Feature_sync_sw_on)
                SyncSen -> context.getString(R.string.Feature_sync_sen_ms)
                SyncSenCycle -> context.getString(R.string.Feature_sync_sen_cycle_ms)
                SyncSenRes -> context.getString(R.string.Feature_sync_sen_res_ms)
                SyncSenSta -> context.getString(R.string.Feature_sync_sen_sta)
                ModDE_SW_S -> context.getString(R.string.Feature_mod_de_sw_s)
                SyncRS485_IS -> context.getString(R.string.Feature_sync_rs485_is)
                ModLEDMode -> context.getString(R.string.Feature_mod_led_mode)
                SyncLED -> context.getString(R.string.Feature_sync_led)
                SyncPS -> context.getString(R.string.Feature_sync_ps)
                SyncTS -> context.getString(R.string.Feature_sync_ts)
                SyncPMS -> context.getString(R.string.Feature_sync_pms)
                SyncCO2 -> context.getString(R.string.Feature_sync_co2)
                SyncHCHO -> context.getString(R.string.Feature_sync_hcho)
                SyncRS485_BP -> context.getString(R.string.Feature_sync_rs485_bp)
                SyncRS485_SP -> context.getString(R.string.Feature_sync_rs485_sp)
                SyncRS485_WD -> context.getString(R.string.Feature_sync_rs485_wd)
                SyncRS485_RF -> context.getString(R.string.Feature_sync_rs485_rf)
                SyncRS485_NPK -> context.getString(R.string.Feature_sync_rs485_npk)
                SyncRS485_SEC -> context.getString(R.string.Feature_sync_rs485_sec)
                SyncRS485_SPH -> context.getString(R.string.Feature_sync_rs485_sph)
                SyncRS485_NH3 -> context.getString(R.string.Feature_sync_rs485_nh3)
                SyncRS485_H2S -> context.getString(R.string.Feature_sync_rs485_h2s)
                SyncRS485_SS -> context.getString(R.string.Feature_sync_rs485_ss)
                SyncRS485_LTH -> context.getString(R.string.Feature_sync_rs485_lth)
                ModB_On -> context.getString(R.string.Feature_mod_b_on)
                ModA_rope_length -> context.getString(R.string.Feature_mod_a_rope_length)
                ModA_rope_resistance -> context.getString(R.string.Feature_mod_a_resistance)
                ModB_rope_length -> context.getString(R.string.Feature_mod_b_rope_length)
                ModB_rope_resistance -> context.getString(R.string.Feature_mod_b_resistance)
                Sync485_ai -> context.getString(R.string.Feature_sync_485_ai)
                ModAlarm_off -> context.getString(R.string.Feature_mod_alarm_off)
                SyncRS485_LD -> context.getString(R.string.Feature_sync_rs485_ld)
                SyncFN_485_FLU -> context.getString(R.string.Feature_sync_fn_485_flu)
                SyncFN_FLUID -> context.getString(R.string.Feature_sync_fn_fluid_s)
                ModFLU_ERR_SW -> context.getString(R.string.Feature_mod_flu_err_sw)
                ModPUMP_AC -> context.getString(R.string.Feature_mod_pump_ac)
                ModPUMP_LOCK -> context.getString(R.string.Feature_mod_pump_lock)
                ModDE_SW1_S -> context.getString(R.string.Feature_mod_de_sw1_s)
                ModDE_SW2_S -> context.getString(R.string.Feature_mod_de_sw2_s)
                ModDE_SW3_S -> context.getString(R.string.Feature_mod_de_sw3_s)
                ModDE_SW4_S -> context.getString(R.string.Feature_mod_de_sw4_s)
                ModNR1_IN1 -> context.getString(R.string.Feature_mod_nr1_in1)
                ModNR1_IN2 -> context.getString(R.string.Feature_mod_nr1_in2)
                ModNR1_IN3 -> context.getString(R.string.Feature_mod_nr1_in3)
                ModNR1_IN4 -> context.getString(R.string.Feature_mod_nr1_in4)
                SyncDM -> context.getString(R.string.Feature_sync_dm)
                SyncLD -> context.getString(R.string.Feature_sync_ld)
                ModBuzzer -> context.getString(R.string.Feature_mod_buzzer)
                SyncHR -> context.getString(R.string.Feature_sync_hr)
                SyncSPO2 -> context.getString(R.string.Feature_sync_spo2)
                SyncHRV -> context.getString(R.string.Feature_sync_hrv)
                SyncACCE -> context.getString(R.string.Feature_sync_acce)
                SyncSTEP -> context.getString(R.string.Feature_sync_step)
                ModTimezone -> context.getString(R.string.Feature_mod_time_zone)
                ModWifiScan -> context.getString(R.string.Feature_mod_wifi_scan)
                ModSafetyInterlock -> context.getString(R.string.Feature_mod_safety_interlock)
                SyncNR2_P1_E -> context.getString(R.string.Feature_sync_p1_e)
                SyncNR2_P1_PC -> context.getString(R.string.Feature_sync_p1_pc)
                SyncNR2_P2_E -> context.getString(R.string.Feature_sync_p2_e)
                SyncNR2_P2_PC -> context.getString(R.string.Feature_sync_p2_pc)
                ModNR2_MEAS_P1 -> context.getString(R.string.Feature_mod_meas_p1)
                ModNR2_MEAS_P2 -> context.getString(R.string.Feature_mod_meas_p2)
                SyncNR2_IN3 -> context.getString(R.string.Feature_sync_nr2_in3)
                SyncNR2_IN4 -> context.getString(R.string.Feature_sync_nr2_in4)
            }
        }

        /**
         * The first matching check wins, and the key tests do not depend on this feature.
         * SyncFN_485_FLU with fn_485_flu gives Minute before the isSync fallback could give
         * Second. ModAlarm_off with fn_alarm_off gives Minute although it is a mod feature.
         * SyncSenCycle ("sync:sen_cycle#ms") gives Millisecond. ModA_rope_length with
         * fn_a_rope_length gives Meter. SyncTH gives Second, and ModBuzzer gives Unknown. No
         * branch returns Resistance, so the resistance features resolve to Unknown.
         */
        fun getAtomicUnitOfKey(key: UbiChannelMetadataKey): AtomicUnit {
            if (key == UbiChannelMetadataKey.fn_alarm_off ||
                key == UbiChannelMetadataKey.fn_485_flu) return AtomicUnit.Minute
            // In Kotlin "\$" is a literal dollar sign, so the pattern is "#ms$" and matches only
            // raw values that end in "#ms"; the Regex is rebuilt on every call.
            if ("#ms\$".toRegex().containsMatchIn(rawValue)) return AtomicUnit.Millisecond
            if (key == UbiChannelMetadataKey.fn_a_rope_length ||
                key == UbiChannelMetadataKey.fn_b_rope_length) return AtomicUnit.Meter
            return if (isSync) AtomicUnit.Second else AtomicUnit.Unknown
        }

        /**
         * Resistance and Unknown both label as an empty string, so a value shown with its unit
         * label gets no unit text for them.
         */
        enum class AtomicUnit {
            Minute, Second, Millisecond, Meter, Resistance, Unknown;

            fun label(context: Context): String {
                return when (this) {
                    Second -> context.getString(R.string.Date_Unit_Seconds)
                    Minute -> context.getString(R.string.Date_Unit_Minutes)
                    Millisecond -> context.getString(R.string.Date_Unit_Milliseconds)
                    Meter -> context.getString(R.string.Length_Unit_Meter)
                    Unknown, Resistance -> ""
                }
            }
        }

        companion object {
            /**
             * Despite its name, this matches rawValue, not the constant name, and ignores case, so
             * "SYNC:TH" finds SyncTH while "SyncTH" finds nothing.
             */
            fun valueOfOrNull(name: String): Feature? {
                return entries.firstOrNull { it.rawValue.equals(name, ignoreCase = true) }
            }

            /**
             * Exact, case-sensitive rawValue match. A null or unrecognized string matches no entry
             * and gives null, which the profile parser uses to drop unknown features.
             */
            fun fromString(rawValue: String?): Feature? {
                return entries.firstOrNull { it.rawValue == rawValue }
            }
        }
    }

    /**
     * Linear search of the features list; duplicate entries in the list do not change the result.
     */
    fun hasFeature(feature: Feature): Boolean = features.contains(feature)

    companion object {
        // A single shared instance with every collection empty, so hasFeature is false for every
        // feature on it.
        val Empty: UbiProductProfile = UbiProductProfile(
            slotsAvailable = emptyList(),
            slotsAlterable = emptyList(),
            features = emptyList(),
            powerConstants = emptyMap(),
            constraints = emptyList(),
        )
    }
}

/**
 * Keeps only "sync:" features and always excludes SyncLED, preserving input order. For example,
 * [SyncTH, SyncLED, ModBuzzer, ExUsb] gives [SyncTH] here and [ModBuzzer] from mod, and ExUsb
 * appears in neither.
 */
val List<UbiProductProfile.Feature>.sync get() = this.filter { it.isSync && it != UbiProductProfile.Feature.SyncLED }
val List<UbiProductProfile.Feature>.mod get() = this.filter { it.isMod }
