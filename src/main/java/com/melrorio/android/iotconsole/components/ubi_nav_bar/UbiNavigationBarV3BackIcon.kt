/*
 * Draws a back icon from a required drawable resource id at the caller-given size, tinted with the
 * theme's text color, with no fallback drawable. Instances are passed wherever a composable lambda
 * is expected, and the icon has no content description.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

internal class UbiNavigationBarV3BackIcon(
    private val backButtonIcon: Int,
    private val backButtonIconSize: Dp
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            painter = painterResource(backButtonIcon),
            contentDescription = null,
            modifier = Modifier.size(backButtonIconSize),
            tint = UbiAppStyle.styleSheet.melroRioTextColor
        )
    }
}
