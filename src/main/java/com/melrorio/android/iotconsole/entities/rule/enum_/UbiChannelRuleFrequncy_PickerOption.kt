/*
 * Extensions that give frequencies a picker key and a display label, compare them with a
 * threshold, and list the choices offered for each rule type.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import android.content.Context
import com.melrorio.android.iotconsole.extensions.computedTimeLabelBySeconds

val UbiChannelRuleFrequncy.key: String get() {
    // Empty has no raw value, so its key is the empty string.
    return value ?: ""
}


fun UbiChannelRuleFrequncy.label(context: Context): String {
    return when (this) {
        is UbiChannelRuleFrequncy.Seconds -> this.seconds.computedTimeLabelBySeconds(context)

        is UbiChannelRuleFrequncy.DeviceDP -> "device_dp"

        else -> ""
    }
}

/**
 * Returns true when fnDp is null or the frequency is not Seconds, so Seconds(300) with fnDp 300
 * gives false and with fnDp 299 gives true.
 */
fun UbiChannelRuleFrequncy.isGreaterThanFnDp(fnDp: Int?): Boolean {
    if (fnDp == null) {
        return true
    }

    if (this is UbiChannelRuleFrequncy.Seconds) {
        if (this.seconds <= fnDp) {
            return false
        }
    }

    return true
}

fun UbiChannelRuleFrequncy.Companion.allOf(ruleType: UbiChannelRuleType?): List<UbiChannelRuleFrequncy> {
    return when (ruleType) {
        UbiChannelRuleType.NO_DATA_CHECK,
        UbiChannelRuleType.FIELD_NO_DATA_CHECK -> {
            // 5 to 55 minutes in steps of 5, then 1, 2, 4 and 24 hours
            val items = (5..55 step 5).map { num -> UbiChannelRuleFrequncy.minutes(num) }
                .toMutableList()
            items.addAll(listOf(hours(1), hours(2), hours(4), hours(24)))
            items.toList()
        }

        else -> listOf()
    }
}
