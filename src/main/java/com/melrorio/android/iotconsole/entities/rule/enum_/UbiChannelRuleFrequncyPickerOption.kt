/*
 * Wraps a frequency as a picker option whose key defaults to its raw value and whose label
 * defaults to its localized text.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

data class UbiChannelRuleFrequncyPickerOption(
    val ubiChannelRuleFrequncy: UbiChannelRuleFrequncy,
    val context: Context,
    override var key: String = ubiChannelRuleFrequncy.key,
    override var label: String = ubiChannelRuleFrequncy.label(context),
    override val icon: Int = 0
) :
    UbiPickerOption
