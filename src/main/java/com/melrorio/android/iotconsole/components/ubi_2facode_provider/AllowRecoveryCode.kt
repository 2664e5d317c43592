/*
 * Three-valued option that the modifier reads from provider state and passes to the panel.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

enum class AllowRecoveryCode() {
    Yes, No, Disabled
}
