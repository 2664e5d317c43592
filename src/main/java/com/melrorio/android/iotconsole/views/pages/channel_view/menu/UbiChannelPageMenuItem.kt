package com.melrorio.android.iotconsole.views.pages.channel_view.menu

/**
 * One entry of the channel page's top-bar menu. label is a string resource id and icon a drawable
 * resource id; action runs in the menu's coroutine scope when the entry is tapped.
 */
data class UbiChannelPageMenuItem(
    val key: String,
    val label: Int,
    val icon: Int,
    val action: suspend () -> Unit
)
