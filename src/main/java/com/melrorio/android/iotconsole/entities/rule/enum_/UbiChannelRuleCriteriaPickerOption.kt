/*
 * Wraps a criteria as a picker option whose key and label default to the criteria's extension
 * properties, with no icon.
 */
package com.melrorio.android.iotconsole.entities.rule.enum_

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

data class UbiChannelRuleCriteriaPickerOption(val ubiChannelRuleCriteria: UbiChannelRuleCriteria, override var key: String = ubiChannelRuleCriteria.key, override var label: Any = ubiChannelRuleCriteria.label, override val icon: Int = 0) : UbiPickerOption
