@file:JvmName("UbiAppStyleKt")

package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The JvmName annotation exposes these values to Java as static members of UbiAppStyleKt. Colors
 * are ARGB: an alpha of 0x7f is 127/255, about half opacity, and 0x77 is 119/255, about 47%.
 */
val StyleSheetLight =
  StyleSheet(
    primaryBackgroundColor = Color(color = 0xffe9e9e9),
    secondaryBackgroundColor = Color(color = 0x7faaaaaa),
    primaryColorText = Color(color = 0xff0078d7),
    secondaryColorText = Color(color = 0xff444444),
    accentColor = Color(color = 0xff6b6b6b),
    mainTabTextColor = Color(color = 0xfff8f8ff),
    mainTabSelectedColor = Color(color = 0xffffffff),
    dialogBackgroundColor = Color(color = 0xffffffff),
    primaryButtonBackgroundColor = Color(color = 0xffe9e8ee),
    primaryButtonTextColor = Color(color = 0xff65ce67),
    primaryButtonSelectedBackgroundColor = Color(color = 0xffbbbbbb),
    primaryButtonSelectedTextColor = Color(color = 0xffbbbbbb),
    surfaceColor = Color(color = 0xffececec),
    onSurfaceColor = Color(color = 0xfff8f8ff),
    controlBorder = Color(color = 0x77444444),
    chartPrimaryColor = Color(color = 0xff2b66b1),
    linkStyle =
      TextStyle(
        color = Color(color = 0xff3880ff),
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline
      ),
    subtitleStyle = TextStyle(fontSize = 20.sp),
    titleStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
    primaryButtonRoundRadius = 20.dp,
    primaryButtonHeight = 20.dp,
  )

/**
 * Only the background, text, tab, dialog and button background colors differ from StyleSheetLight.
 * The remaining entries are identical, so change both sheets together. chartPrimaryColor also
 * repeats UbiAppWidgetStyle.chartPrimaryColor.
 */
val StyleSheetDark =
  StyleSheet(
    primaryBackgroundColor = Color(color = 0xff373739),
    secondaryBackgroundColor = Color(color = 0x7f444444),
    primaryColorText = Color(color = 0xffffffff),
    secondaryColorText = Color(color = 0xffffffff),
    accentColor = Color(color = 0xff6b6b6b),
    mainTabTextColor = Color(color = 0xff0c0c0c),
    mainTabSelectedColor = Color(color = 0xff171717),
    dialogBackgroundColor = Color(color = 0xff626166),
    primaryButtonBackgroundColor = Color(color = 0xff252525),
    primaryButtonTextColor = Color(color = 0xff65ce67),
    primaryButtonSelectedBackgroundColor = Color(color = 0xffbbbbbb),
    primaryButtonSelectedTextColor = Color(color = 0xffbbbbbb),
    surfaceColor = Color(color = 0xffececec),
    onSurfaceColor = Color(color = 0xfff8f8ff),
    controlBorder = Color(color = 0x77444444),
    chartPrimaryColor = Color(color = 0xff2b66b1),
    linkStyle =
      TextStyle(
        color = Color(color = 0xff3880ff),
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline
      ),
    subtitleStyle = TextStyle(fontSize = 20.sp),
    titleStyle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
    primaryButtonRoundRadius = 20.dp,
    primaryButtonHeight = 20.dp,
  )
