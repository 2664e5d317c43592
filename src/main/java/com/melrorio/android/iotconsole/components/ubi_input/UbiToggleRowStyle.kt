/*
 * Two named layout styles, Exapnded and Inline, for a toggle row.
 */
package com.melrorio.android.iotconsole.components.ubi_input

enum class UbiToggleRowStyle {
  Exapnded,
  Inline,
}
