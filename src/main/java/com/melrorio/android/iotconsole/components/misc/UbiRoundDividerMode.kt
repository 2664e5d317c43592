package com.melrorio.android.iotconsole.components.misc

/**
 * Style of a sheet's drag handle: WithTitle draws the coloured header and the title under the
 * handle, WithoutTitle only the handle.
 */
enum class UbiRoundDividerMode {
    WithTitle,
    WithoutTitle
}
