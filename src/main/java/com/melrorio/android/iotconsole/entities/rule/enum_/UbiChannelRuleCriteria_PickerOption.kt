/*
 * Extension properties that present criteria in a picker. key is the stored string. label is
 * either a string resource id or a raw string, so callers must handle both Int and String. all
 * lists the constants in declaration order and then filters them through isAvailable.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import com.melrorio.android.iotconsole.R

val UbiChannelRuleCriteria.key: String
     get() {
        return rawValue
    }

/**
 * Typed Any because EQ to NE return Int resource ids while the text operators return their raw
 * string, for example Contains gives "contains".
 */
val UbiChannelRuleCriteria.label: Any
     get() {
        return when (this) {
            UbiChannelRuleCriteria.EQ -> R.string.UbiChannelRuleCriteria_EQ
            UbiChannelRuleCriteria.GE -> R.string.UbiChannelRuleCriteria_GE
            UbiChannelRuleCriteria.GT -> R.string.UbiChannelRuleCriteria_GT
            UbiChannelRuleCriteria.LT -> R.string.UbiChannelRuleCriteria_LT
            UbiChannelRuleCriteria.LE -> R.string.UbiChannelRuleCriteria_LE
            UbiChannelRuleCriteria.NE -> R.string.UbiChannelRuleCriteria_NE
            UbiChannelRuleCriteria.Equal -> rawValue
            UbiChannelRuleCriteria.Contains -> rawValue
            UbiChannelRuleCriteria.StartsWith -> rawValue
            UbiChannelRuleCriteria.EndsWith -> rawValue
            UbiChannelRuleCriteria.NotEqualCase -> rawValue
            UbiChannelRuleCriteria.EqualIgnore -> rawValue
        }
    }

/**
 * With the current isAvailable this yields [GT, LT] in that order, so the picker offers just two
 * options.
 */
val UbiChannelRuleCriteria.Companion.all: List<UbiChannelRuleCriteria>
    get() {

        return listOf(
                UbiChannelRuleCriteria.EQ,
                UbiChannelRuleCriteria.GE,
                UbiChannelRuleCriteria.GT,
                UbiChannelRuleCriteria.LT,
                UbiChannelRuleCriteria.LE,
                UbiChannelRuleCriteria.NE,
                UbiChannelRuleCriteria.Equal,
                UbiChannelRuleCriteria.Contains,
                UbiChannelRuleCriteria.StartsWith,
                UbiChannelRuleCriteria.EndsWith,
                UbiChannelRuleCriteria.NotEqualCase,
                UbiChannelRuleCriteria.EqualIgnore
        ).filter { it.isAvailable }
    }

/**
 * Only GT and LT are true. Adding a constant here widens what all returns.
 */
val UbiChannelRuleCriteria.isAvailable: Boolean
    get() {
        return when (this) {
            UbiChannelRuleCriteria.GT,
            UbiChannelRuleCriteria.LT -> true
            else -> false
        }
    }
