/*
 * Three message kinds, with ordinals Error 0, Warning 1 and Info 2.
 */
package com.melrorio.android.iotconsole.components.misc

enum class MessageType {
    Error,
    Warning,
    Info
}
