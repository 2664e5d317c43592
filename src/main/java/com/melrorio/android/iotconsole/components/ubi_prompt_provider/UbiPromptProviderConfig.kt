package com.melrorio.android.iotconsole.components.ubi_prompt_provider

/**
 * A question for UbiPromptProviderState.show: the text shown, and what to run when it is submitted.
 */
data class UbiPromptProviderConfig(
    val description: String,
    val onYes: () -> Unit
)
