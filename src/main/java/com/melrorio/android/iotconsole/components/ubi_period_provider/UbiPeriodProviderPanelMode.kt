/*
 * Names the three period panel modes and gives each one a string resource id for its label.
 */
package com.melrorio.android.iotconsole.components.ubi_period_provider

import com.melrorio.android.iotconsole.R

enum class UbiPeriodProviderPanelMode {
    BeginEnd,
    BeginOnly,
    EndOnly;

    /**
     * Holds an Android string resource id, not display text.
     */
    val label: Int
        get() {
            return when (this) {
                BeginEnd -> R.string.PeriodProvider_Mode_BeginEnd
                BeginOnly -> R.string.PeriodProvider_Mode_BeginOnly
                EndOnly -> R.string.PeriodProvider_Mode_EndOnly
            }
        }
}
