/*
 * Draws a close icon from a required drawable resource id at the caller-given size, tinted with
 * the theme's text color. Instances are passed wherever a composable lambda is expected. A null
 * content description leaves the icon unlabeled for accessibility services.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

internal class UbiNavigationBarV2CloseIcon(
    private val closeButtonIcon: Int,
    private val closeButtonIconSize: Dp
) :@Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            painter = painterResource(closeButtonIcon),
            contentDescription = null,
            tint = UbiAppStyle.styleSheet.melroRioTextColor,
            modifier = Modifier.size(closeButtonIconSize)
        )
    }
}
