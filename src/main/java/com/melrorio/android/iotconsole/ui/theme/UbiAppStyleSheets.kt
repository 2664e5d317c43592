/*
 * Declares the light and dark StyleSheet values that UbiAppStyle.styleSheet chooses between.
 * JvmName gives this file's top-level declarations the JVM class name UbiAppStyleKt instead of the
 * name derived from the file. Colors are ARGB longs whose top byte is alpha, so 0xff means opaque.
 */
@file:JvmName("UbiAppStyleKt")

package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * In the light sheet, surfaces are light grays and white with dark gray 0xff444444 text. The dark
 * sheet below keeps the same values for status colors, borders, text styles and gaps.
 */
val StyleSheetLight =
  StyleSheet(
    melroRioBackgroundColor = Color(color = 0xffe9e9e9),
    melroRioOverlayColor = Color(color = 0x7faaaaaa),
    melroRioLoadingColor = Color(color = 0xff0078d7),
    melroRioTextColor = Color(color = 0xff444444),
    melroRioSecondaryColor = Color(color = 0xff6b6b6b),
    bottomBarBackgroundColor = Color(color = 0xfff8f8ff),
    melroRioUbiPeriodTextBackgroundColor = Color(color = 0xffffffff),
    melroRioBackgroundOfElementColor = Color(color = 0xffffffff),
    melroRioRopeColor = Color(color = 0xffe9e8ee),
    channelOnline = Color(color = 0xff65ce67),
    melroRioUbiPeriodTitleSelectedBackgroundColor = Color(color = 0xffbbbbbb),
    channelOffline = Color(color = 0xffbbbbbb),
    accountAvatarBorderColor = Color(color = 0xffececec),
    bottomBarTextColor = Color(color = 0xfff8f8ff),
    primaryBorderColor = Color(color = 0x77444444),
    bottomBarSelectedColor = Color(color = 0xff2b66b1),
    textStyleClickable =
      TextStyle(
        color = Color(color = 0xff3880ff),
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline
      ),
    textStyleBottomSheetTitle = TextStyle(fontSize = 20.sp),
    textStyleTermsActivityTitle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
    ubiHorizontalGap = 20.dp,
    ubiVerticalGap = 20.dp,
  )

/**
 * Only the background, text, tab, dialog and button background colors differ from StyleSheetLight.
 * The remaining entries are identical, so change both sheets together. bottomBarSelectedColor
 * repeats UbiAppWidgetStyle.chartPrimaryColor.
 */
val StyleSheetDark =
  StyleSheet(
    melroRioBackgroundColor = Color(color = 0xff373739),
    melroRioOverlayColor = Color(color = 0x7f444444),
    melroRioLoadingColor = Color(color = 0xffffffff),
    melroRioTextColor = Color(color = 0xffffffff),
    melroRioSecondaryColor = Color(color = 0xff6b6b6b),
    bottomBarBackgroundColor = Color(color = 0xff0c0c0c),
    melroRioUbiPeriodTextBackgroundColor = Color(color = 0xff171717),
    melroRioBackgroundOfElementColor = Color(color = 0xff626166),
    melroRioRopeColor = Color(color = 0xff252525),
    channelOnline = Color(color = 0xff65ce67),
    melroRioUbiPeriodTitleSelectedBackgroundColor = Color(color = 0xffbbbbbb),
    channelOffline = Color(color = 0xffbbbbbb),
    accountAvatarBorderColor = Color(color = 0xffececec),
    bottomBarTextColor = Color(color = 0xfff8f8ff),
    primaryBorderColor = Color(color = 0x77444444),
    bottomBarSelectedColor = Color(color = 0xff2b66b1),
    textStyleClickable =
      TextStyle(
        color = Color(color = 0xff3880ff),
        fontWeight = FontWeight.Bold,
        textDecoration = TextDecoration.Underline
      ),
    textStyleBottomSheetTitle = TextStyle(fontSize = 20.sp),
    textStyleTermsActivityTitle = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold),
    ubiHorizontalGap = 20.dp,
    ubiVerticalGap = 20.dp,
  )
