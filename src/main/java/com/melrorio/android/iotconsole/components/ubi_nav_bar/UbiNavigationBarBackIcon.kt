/*
 * Draws the navigation bar's back icon as an object that can be passed wherever a composable
 * lambda is expected, tinted with the theme's text color.
 */
package com.melrorio.android.iotconsole.components.ubi_nav_bar

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

internal class UbiNavigationBarBackIcon(
    private val backButtonIcon: Int?,
    private val backButtonIconSize: Dp
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null resource id falls back to the bundled backward-arrow drawable at a fixed 20 dp,
        // so backButtonIconSize only takes effect when an id is given; the null content
        // description leaves the icon unlabeled for accessibility services.
        if (backButtonIcon!=null) {
            Icon(
                painter = painterResource(backButtonIcon),
                contentDescription = null,
                modifier = Modifier.size(backButtonIconSize),
                tint = UbiAppStyle.styleSheet.melroRioTextColor
            )
        }else{
            Icon(
                painter = painterResource(R.drawable.arrowshape_turn_up_backward),
                contentDescription = null ,
                modifier = Modifier.size(20.dp),
                tint = UbiAppStyle.styleSheet.melroRioTextColor
            )
        }
    }
}
