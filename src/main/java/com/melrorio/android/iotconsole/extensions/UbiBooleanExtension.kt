package com.melrorio.android.iotconsole.extensions

/**
 * A check mark for true and a cross for false.
 */
val Boolean.emoji: String
    get() = if (this) "✅" else "❌"
