/*
 * Holds a countdown time split into hour, minute and second text.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.countdown

data class TimeComponents(
    val hour: String,
    val minute: String,
    val second: String
)
