/*
 * Groups a theme's colors, text styles and spacing gaps into one immutable value. Being a data
 * class, it gets value equality and copy(), so a variant can change one field and keep the rest.
 */
package com.melrorio.android.iotconsole.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

/**
 * No field has a default, so every color, style and gap must be given at construction. Equality
 * compares all 21 fields.
 */
data class StyleSheet(
	val melroRioRopeColor: Color,
	val melroRioOverlayColor: Color,
	val melroRioLoadingColor: Color,
	val melroRioTextColor: Color,
	val melroRioSecondaryColor: Color,
	val melroRioBackgroundColor: Color,
	val melroRioBackgroundOfElementColor: Color,
	val melroRioUbiPeriodTitleSelectedBackgroundColor: Color,
	val melroRioUbiPeriodTextBackgroundColor: Color,
	val channelOnline: Color,
	val channelOffline: Color,
	val accountAvatarBorderColor: Color,
	val primaryBorderColor: Color,
	val bottomBarBackgroundColor: Color,
	val bottomBarTextColor: Color,
	val bottomBarSelectedColor: Color,
	// text styles
	val textStyleClickable: TextStyle,
	val textStyleBottomSheetTitle: TextStyle,
	val textStyleTermsActivityTitle: TextStyle,
	// paddings / margins
	val ubiVerticalGap: Dp,
	val ubiHorizontalGap: Dp
)
