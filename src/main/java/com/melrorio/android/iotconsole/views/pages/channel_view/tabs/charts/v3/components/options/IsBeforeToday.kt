/*
 * Date predicate: true only for millis strictly before the given today.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.components.options

class IsBeforeToday(private val today: Long) : (Long) -> Boolean by {
    it < today
}
