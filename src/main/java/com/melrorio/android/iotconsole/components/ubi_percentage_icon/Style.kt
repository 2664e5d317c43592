/*
 * Lists the two ways a percentage icon can be drawn: Circle and Bar.
 */
package com.melrorio.android.iotconsole.components.ubi_percentage_icon

enum class Style {
    Circle, Bar
}
