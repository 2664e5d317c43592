/*
 * A suspending function that returns at once and does nothing.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.components

suspend fun noopSuspendAction() {}
