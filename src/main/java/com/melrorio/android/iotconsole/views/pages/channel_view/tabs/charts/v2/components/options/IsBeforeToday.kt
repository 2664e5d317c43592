/*
 * Accepts only millis strictly earlier than today; today itself is rejected.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

class IsBeforeToday(private val today: Long) : (Long) -> Boolean {
    override fun invoke(millis: Long): Boolean {
        return millis < today
    }
}
