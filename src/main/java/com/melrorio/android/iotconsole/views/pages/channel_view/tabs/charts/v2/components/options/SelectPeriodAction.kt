/*
 * Click action that writes its fixed period into the shared period.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components.options

class SelectPeriodAction(private val periodItem: Period): () -> Unit {

    override fun invoke() {
        period.value = periodItem
    }
}
