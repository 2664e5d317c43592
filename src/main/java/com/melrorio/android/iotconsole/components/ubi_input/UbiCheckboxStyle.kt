/*
 * Shapes UbiCheckbox can draw; any style other than Circle gets square icons.
 */
package com.melrorio.android.iotconsole.components.ubi_input

enum class UbiCheckboxStyle {
    Square,
    Circle,
}
