/*
 * Two states for an action command: Synced, or still Pending.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views.nr

enum class ActionCommandSyncState { Synced, Pending }
