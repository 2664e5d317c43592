/*
 * Two input modes, sent back with each submitted result.
 */
package com.melrorio.android.iotconsole.components.ubi_2facode_provider

enum class Mode {
    AuthApp,
    RecoveryCode
}
