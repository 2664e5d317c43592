/*
 * Keeps the dark flag and selected scheme that SetupTheme records and picks the light or dark
 * StyleSheet from them. It also offers saturation matrices for full color and grayscale.
 */
package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorMatrix

import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme

object UbiAppStyle {

  /**
   * Saturation 0 removes all color, while 1 leaves colors unchanged.
   */
  object Matrix {
    val Normal =
      ColorMatrix()
        .apply { setToSaturation(1f) }

    val Gray =
      ColorMatrix()
        .apply { setToSaturation(0f) }
  }

  @Composable
  fun SetupTheme(isDarkTheme: Boolean, scheme: UbiColorScheme.Scheme) {
    this.isDarkTheme = isDarkTheme
    this.scheme = scheme
  }

  /**
   * Reading this before SetupTheme has run throws, because scheme is lateinit.
   */
  val styleSheet: StyleSheet
    get() =
      when (scheme) {
        UbiColorScheme.Scheme.System ->
          if (isDarkTheme) {
            StyleSheetDark
          } else {
            StyleSheetLight
          }
        UbiColorScheme.Scheme.Light -> StyleSheetLight
        UbiColorScheme.Scheme.Dark -> StyleSheetDark
      }

  private var isDarkTheme: Boolean = false
  private lateinit var scheme: UbiColorScheme.Scheme
}
