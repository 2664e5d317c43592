/*
 * Loading state with a type and optional message.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs.definitions

data class UbiLoadingDefinition(
    val type: UbiLoadingDefinitionType = UbiLoadingDefinitionType.Default,
    val message: String? = null
) {
    companion object {
        /**
         * Shared None instance; data class equality lets callers compare any definition against
         * it.
         */
        val none = UbiLoadingDefinition(type = UbiLoadingDefinitionType.None)

        enum class UbiLoadingDefinitionType {
            Default, None
        }
    }
}
