/*
 * Builds a (Date) -> Boolean test that is true when a date lies before windowTimeBegin plus
 * windowDuration, the duration first truncated to Long.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import com.melrorio.android.iotconsole.extensions.addingTimeInterval

import java.util.Date

private class ScaleTimesBeforeWindow(private val windowDuration: Double, private val windowTimeBegin: Date?): (Date) -> Boolean {
    override operator fun invoke(date: Date) = date.before(windowTimeBegin?.addingTimeInterval(windowDuration.toLong()))
}
