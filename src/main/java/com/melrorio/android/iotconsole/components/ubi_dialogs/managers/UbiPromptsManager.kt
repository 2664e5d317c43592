/*
 * Holds the prompt definitions waiting to be shown, in the order they arrived. show and hide each
 * change the list under its lock. They send a copy to flow, then set current to the first entry,
 * or to null when the list is empty.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.managers

import com.melrorio.android.iotconsole.components.ubi_dialogs.definitions.UbiPromptDefinition
import kotlinx.coroutines.flow.MutableSharedFlow

object UbiPromptsManager {
    private val prompts: MutableList<UbiPromptDefinition> = mutableListOf()
    val flow = MutableSharedFlow<List<UbiPromptDefinition>>()
    @Volatile
    var current: UbiPromptDefinition? = null

    suspend fun show(definition: UbiPromptDefinition) {
        val snapshot = synchronized(prompts) {
            prompts += definition
            prompts.toList()
        }

        flow.emit(snapshot)
        synchronized(prompts) { current = if (prompts.isNotEmpty()) prompts[0] else null }
    }

    suspend fun hide(definition: UbiPromptDefinition) {
        val snapshot = synchronized(prompts) {
            // Only the first equal entry is removed. If the definition is not present, the list
            // stays the same but a copy is still sent.
            prompts -= definition
            prompts.toList()
        }

        flow.emit(snapshot)
        synchronized(prompts) { current = if (prompts.isNotEmpty()) prompts[0] else null }
    }
}
