/*
 * Turns a fixed interval into a (Date) -> Date function that hands each date, with hourInterval,
 * to addingTimeInterval.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3

import com.melrorio.android.iotconsole.extensions.addingTimeInterval

import java.util.Date

private class ScaleTimesAddInterval(private val hourInterval: Long): (Date) -> Date {
    override operator fun invoke(date: Date) = date.addingTimeInterval(interval = hourInterval)
}
