/*
 * Holds counts of schedule, loop and countdown tasks; getEmpty returns all three as zero.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components

data class TasksStatics(
    val schedule: Int,
    val loop: Int,
    val countdown: Int,
) {
    companion object {
        fun getEmpty(): TasksStatics {
            return TasksStatics(0, 0, 0)
        }
    }
}
