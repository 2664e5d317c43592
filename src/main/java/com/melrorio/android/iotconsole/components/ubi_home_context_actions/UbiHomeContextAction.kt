/*
 * Holds one context action entry: key, label, optional icon, item type and a callback taking a
 * UbiPromptProviderState.
 */
package com.melrorio.android.iotconsole.components.ubi_home_context_actions

import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState

/**
 * Generated equality also compares the action lambda, so entries with the same key but different
 * lambdas are unequal.
 */
data class UbiHomeContextAction(
    val key: String,
    val labelStringKey: Int,
    val icon: Int? = null,
    val type: ItemType = ItemType.Default,
    val action: (UbiPromptProviderState) -> Unit
    ) {
    enum class ItemType {
        Default, Divider, Explicit
    }

    companion object {
    }
}
