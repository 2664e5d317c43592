package com.melrorio.android.iotconsole.views.pages.tasks.countdown

// states in the countdown
enum class TimerState {
    /**
     * ordinal and values() follow this order, so reordering changes them.
     */
    Calibrating, Counting, Expired
}
