/*
 * Wraps content in a MaterialTheme whose colors come from the scheme chosen in the UbiColorScheme
 * singleton: System follows the darkTheme flag, while Light and Dark force one palette whatever
 * the flag says. For the resolved scheme it calls onColorChange and stores the result as
 * currentColorScheme. It then hands darkTheme and the selected scheme to UbiAppStyle before
 * composing content, so styleSheet lookups inside content resolve the same way.
 */
package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

import com.melrorio.android.iotconsole.services.color_scheme.ColorScheme
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme

private val DarkColorPalette =
  darkColors(
    primary = colorPrimaryDark,
    primaryVariant = colorPrimaryTextDark,
    secondary = colorSecondary,
    background = colorBackgroundDark,
  )

private val LightColorPalette =
  lightColors(
    primary = colorPrimary,
    primaryVariant = colorPrimaryText,
    secondary = colorSecondary,
    background = colorBackground,
  )

private var colorScheme = UbiColorScheme.singleton

@Composable
fun MelroRioConnectTheme(
  darkTheme: Boolean = isSystemInDarkTheme(),
  onColorChange: ((ColorScheme) -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  // This runs on every composition, so the callback and the currentColorScheme write repeat on
  // each recomposition; for example, System with darkTheme true yields Dark.
  val colors =
    when (colorScheme.selectedColorScheme) {
      UbiColorScheme.Scheme.System ->
        if (darkTheme) {
          onColorChange?.let { it(ColorScheme.Dark) }
          colorScheme.currentColorScheme = ColorScheme.Dark
          DarkColorPalette
        } else {
          onColorChange?.let { it(ColorScheme.Light) }
          colorScheme.currentColorScheme = ColorScheme.Light
          LightColorPalette
        }
      UbiColorScheme.Scheme.Light -> {
        onColorChange?.let { it(ColorScheme.Light) }
        colorScheme.currentColorScheme = ColorScheme.Light
        LightColorPalette
      }
      UbiColorScheme.Scheme.Dark -> {
        onColorChange?.let { it(ColorScheme.Dark) }
        colorScheme.currentColorScheme = ColorScheme.Dark
        DarkColorPalette
      }
    }

  // This call must come before MaterialTheme composes content, because UbiAppStyle.styleSheet
  // reads a lateinit field that it sets.
  UbiAppStyle.SetupTheme(darkTheme, colorScheme.selectedColorScheme)

  MaterialTheme(
    colors = colors,
    typography = typography,
    shapes = shapes,
    content = content
  )
}
