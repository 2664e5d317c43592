/*
 * Lists the group names read as top-level keys of the modules JSON, where each rawValue must match
 * exactly.
 */
package com.melrorio.android.iotconsole.entities.extended_module

enum class UbiExtendedModulePathKey(var rawValue: String) {
    Payment("Payment"),
    SIMCard("SIMCard"),
    Channel("Channel"),
    Gateway("Gateway"),
    Home("Home"),
    Group("Group"),
    Portal("Portal")
}
