package com.melrorio.android.iotconsole.views.pages.channel_view.menu

/**
 * Build UbiChannel Page's Additional ContextAction Menu Item
 * */
suspend fun buildMenuItemAction(menuItem: UbiChannelPageMenuItem){
    // Runs in the caller's coroutine, so the action may suspend.
    menuItem.action()
}
