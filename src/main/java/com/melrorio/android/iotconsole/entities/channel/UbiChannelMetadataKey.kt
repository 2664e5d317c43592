/*
 * Lists the metadata keys a channel can carry and, for some of them, the fixed set of values they
 * may take. Each constant's value is a field name, and string gives the constant's name, which
 * UbiChannelMetadata.fromJSONObject uses to look fields up; for every constant here the two are
 * the same text. enumValueOptions maps a key to its choices. Most choices are fixed integer lists,
 * net_mode depends on what the channel's product supports, time_zone is a generated list of
 * Doubles, and keys not handled get an empty list.
 */
package com.melrorio.android.iotconsole.entities.channel

import android.content.Context
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode

/**
 * Renaming a constant changes string, and so the JSON field that parsing looks for, even if value
 * stays the same.
 */
enum class UbiChannelMetadataKey(val value: String) {

        fn_dp("fn_dp"),
        fn_th("fn_th"),
        fn_light("fn_light"),
        fn_ext_t("fn_ext_t"),
        fn_battery("fn_battery"),
        fn_485_th("fn_485_th"),
        fn_485_sth("fn_485_sth"),
        fn_485_t("fn_485_t"),
        net_mode("net_mode"),
        wifi_mode("wifi_mode"),
        no_net_fn("no_net_fn"),
        cg_data_led("cg_data_led"),
        fn_b_on("fn_b_on"),
        fn_a_rope_length("fn_a_rope_length"),
        fn_b_rope_length("fn_b_rope_length"),
        fn_a_resistance("fn_a_resistance"),
        fn_b_resistance("fn_b_resistance"),
        fn_alarm_off("fn_alarm_off"),
        fn_acc_act("fn_acc_act"),
        fn_acc_tap1("fn_acc_tap1"),
        fn_acc_tap2("fn_acc_tap2"),
        thres_acc_min("thres_acc_min"),
        fn_mag("fn_mag"),
        fn_mag_int("fn_mag_int"),
        fn_bt("fn_bt"),
        fn_sen("fn_sen"),
        fn_sen_res("fn_sen_res"),
        fn_sen_cycle("fn_sen_cycle"),
        fn_sen_sta("fn_sen_sta"),
        led_mode("led_mode"),
        fn_led("fn_led"),
        fn_ps("fn_ps"),
        fn_ts("fn_ts"),
        fn_pms("fn_pms"),
        fn_co2("fn_co2"),
        fn_hcho("fn_hcho"),
        fn_485_bp("fn_485_bp"),
        fn_485_sp("fn_485_sp"),
        fn_485_wd("fn_485_wd"),
        fn_485_rf("fn_485_rf"),
        fn_485_npk("fn_485_npk"),
        fn_485_sec("fn_485_sec"),
        fn_485_sph("fn_485_sph"),
        fn_485_nh3("fn_485_nh3"),
        fn_485_h2s("fn_485_h2s"),
        fn_485_ss("fn_485_ss"),
        fn_485_lt("fn_485_lt"),
        fn_485_lth("fn_485_lth"),
        fn_485_ws("fn_485_ws"),
        fn_485_is("fn_485_is"),
        fn_485_ai("fn_485_ai"),
        fn_485_ld("fn_485_ld"),
        fn_485_co2("fn_485_co2"),
        flu_err_sw("flu_err_sw"),
        fn_ph("fn_ph"),
        fn_ec("fn_ec"),
        fn_gps("fn_gps"),
        fn_sw_e("fn_sw_e"),
        fn_sw_pc("fn_sw_pc"),
        fn_sw_on("fn_sw_on"),
        de_sw_s("de_sw_s"),
        fn_drc("fn_drc"),
        fn_485_flu("fn_485_flu"),
        fn_fluid("fn_fluid"),
        fn_err_sw("fn_err_sw"),
        fn_pump_ac("fn_pump_ac"),
        fn_pump_lock("fn_pump_lock"),
        de_sw1_s("de_sw1_s"),
        de_sw2_s("de_sw2_s"),
        de_sw3_s("de_sw3_s"),
        de_sw4_s("de_sw4_s"),
        nr1_in1("nr1_in1"),
        nr1_in2("nr1_in2"),
        nr1_in3("nr1_in3"),
        nr1_in4("nr1_in4"),
        fn_p1_e("fn_p1_e"),
        fn_p1_pc("fn_p1_pc"),
        fn_p2_e("fn_p2_e"),
        fn_p2_pc("fn_p2_pc"),
        fn_nr2_in3("fn_nr2_in3"),
        fn_nr2_in4("fn_nr2_in4"),
        meas_p1("meas_p1"),
        meas_p2("meas_p2"),
        lr_fn("lr_fn"),
        time_zone("time_zone"),
        wifi_scan("wifi_scan"),
        lock("lock"),
        fn_dm("fn_dm"),
        fn_ld("fn_ld"),
        buzzer("buzzer"),
        fn_hr("fn_hr"),
        fn_spo2("fn_spo2"),
        fn_hrv("fn_hrv"),
        fn_acce("fn_acce"),
        fn_step("fn_step");


    //widget value
    fun enumValueOptions(context: Context, channel: UbiChannel): List<UbiChannelMetadataValue> {
        // Each option is built from this key and one value, and a new list is built on every call.
        when (this) {
            led_mode -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1),
                    UbiChannelMetadataValue(this, value = 2),
                    UbiChannelMetadataValue(this, value = 3)
                )
            }

            // 0 is always offered; 1, 2 and 3 are added, in that order, only when the product
            // found from the channel's qrcode reports Wi-Fi, SIM card or Ethernet support, so a
            // product with only Ethernet gets [0, 3].
            net_mode -> {
                val items = mutableListOf(UbiChannelMetadataValue(this, value = 0))

                // productId(context) is looked up again for each of the three checks.
                if (channel.qrcode.productId(context).isSupportDeviceNetworkModeWiFi) {
                    items.add(UbiChannelMetadataValue(this, value = 1))
                }

                if (channel.qrcode.productId(context).isSupportDeviceNetworkModeSIMCard) {
                    items.add(UbiChannelMetadataValue(this, value = 2))
                }

                if (channel.qrcode.productId(context).isSupportDeviceNetworkModeEthernet) {
                    items.add(UbiChannelMetadataValue(this, value = 3))
                }

                return items
            }

            no_net_fn -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1)
                )
            }

            cg_data_led -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1)
                )
            }

            wifi_mode -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1)
                )
            }

            // The five de_sw keys share one list of three options, 0 to 2.
            de_sw_s,
            de_sw1_s,
            de_sw2_s,
            de_sw3_s,
            de_sw4_s -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1),
                    UbiChannelMetadataValue(this, value = 2)
                )
            }

            fn_drc -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1)
                )
            }

            // The four nr1_in keys share one list of five options, 0 to 4.
            nr1_in1,
            nr1_in2,
            nr1_in3,
            nr1_in4 -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1),
                    UbiChannelMetadataValue(this, value = 2),
                    UbiChannelMetadataValue(this, value = 3),
                    UbiChannelMetadataValue(this, value = 4)
                )
            }

            flu_err_sw -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1),
                    UbiChannelMetadataValue(this, value = 2)
                )
            }

            buzzer -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1),
                    UbiChannelMetadataValue(this, value = 2)
                )
            }

            fn_b_on -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1)
                )
            }

            // UTC offsets from +12 down to -12 in half-hour steps
            time_zone -> {
                val items = mutableListOf<UbiChannelMetadataValue>()
                // until 13 makes i run from -12 to 12, giving 25 whole offsets; a half step
                // follows each one except 12, adding 24 more, 49 in all, built as -12, -11.5, ...,
                // 11.5, 12.
                for (i in -12 until 13) {
                    items.add(UbiChannelMetadataValue(this, value = (i.toDouble())))
                    // Without this check the list would end at 12.5.
                    if (i < 12) {
                        items.add(UbiChannelMetadataValue(this, value = (i.toDouble() + 0.5)))
                    }
                }
                // Reversing puts the largest offset first. These values are Doubles, unlike the
                // Int values of the other keys.
                return items.reversed()
            }

            wifi_scan -> {
                return listOf(
                    UbiChannelMetadataValue(this, value = 0),
                    UbiChannelMetadataValue(this, value = 1)
                )
            }

            else -> {
                // Every key not named above, such as fn_dp or lock, has no fixed options and gets
                // an empty list.
                return emptyList()
            }
        }

    }

    /**
     * An enum's toString is the constant's name, not value; the two agree only because each
     * constant is declared with its own name.
     */
    val string: String
        get() = toString()
}
