/*
 * Holds a labelled entry with an optional value and a random unique id by default.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v2.components

import java.util.UUID

data class Item(
    val id: UUID = UUID.randomUUID(),
    val label: String,
    val value: Any? = null
)
