/*
 * Function object that passes its timezone and submit callback to the top-level goAhead when
 * invoked.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

import com.melrorio.android.iotconsole.entities.UbiTimezone

class GoAheadAction(
    private val timezone: UbiTimezone,
    private val onSubmit: (period: Period, misc: Misc) -> Unit
) : () -> Unit {

    override fun invoke() {
        goAhead(timezone,onSubmit)
    }
}
