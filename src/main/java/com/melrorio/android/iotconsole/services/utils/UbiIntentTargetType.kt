/*
 * Lists target kinds CHANNEL and GROUP, plus UNKNOWN as a third value.
 */
package com.melrorio.android.iotconsole.services.utils

enum class UbiIntentTargetType {
    CHANNEL,

    GROUP,

    UNKNOWN,
}
