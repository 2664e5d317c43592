/*
 * Wraps a frequency as a picker option, with key and label defaulting to its raw value and label
 * resource, and icon to 0.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

data class UbiChannelRuleActionFrequencyPickerOption(
    val ubiChannelRuleActionFrequency: UbiChannelRuleActionFrequency,
    override var key: String = ubiChannelRuleActionFrequency.key,
    override var label: Int = ubiChannelRuleActionFrequency.label,
    override val icon: Int = 0
) : UbiPickerOption
