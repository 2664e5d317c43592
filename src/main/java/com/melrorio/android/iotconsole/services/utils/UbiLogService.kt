/*
 * Logging helpers that print a source-tagged header and then the message to standard output, and
 * can also push the message into a private state flow. The byte-array, map and entry overloads
 * turn their input into text and call the string version.
 */
package com.melrorio.android.iotconsole.services.utils

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds only the latest message; emitting a message equal to the current value leaves it
 * unchanged.
 */
private val ULogSideOutput = MutableStateFlow("")

fun ULog(
    message: String,
    hasSideOutput: Boolean = true,
    file: String = "",
    function: String = "",
    line: Int = 0
) {
    // Only the last path segment of file is printed, so "a/b/Foo.kt" shows as "Foo.kt".
    println("[${file.substringAfterLast('/')}:${line}] ${function}")
    println("\t$message")
    if (hasSideOutput) {
        ULogSideOutput.tryEmit(message)
    }
}

fun ULog(data: ByteArray, file: String = "", function: String = "", line: Int = 0) {
    ULog(data.decodeToString(), true, file, function, line)
}

fun ULog(dict: Map<String, Any>, file: String = "", function: String = "", line: Int = 0) {
    ULog(dict.toString(), true, file, function, line)
}

/**
 * Logs each entry's key alone, one call per entry; the values are not printed.
 */
fun ULog(e: Iterable<Map.Entry<String, Any>>, file: String = "", function: String = "", line: Int = 0) {
    e.forEach { t ->
        ULog(t.key, file = file, function = function, line = line)
    }
}
