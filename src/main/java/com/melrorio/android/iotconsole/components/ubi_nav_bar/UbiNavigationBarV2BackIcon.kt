/*
 * Draws a back icon from a required drawable resource id at the caller-given size, tinted with the
 * theme's text color. Unlike the nullable-id back icon, there is no fallback drawable here.
 * Instances are passed wherever a composable lambda is expected.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

internal class UbiNavigationBarV2BackIcon(
    private val backButtonIcon: Int,
    private val backButtonIconSize: Dp
): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            painter = painterResource(backButtonIcon),
            contentDescription = null,
            tint = UbiAppStyle.styleSheet.melroRioTextColor,
            modifier = Modifier.size(backButtonIconSize)
        )
    }

}
