/*
 * Supplies seven ready-made row bodies for home-screen top-bar entries. Each one is a lambda with
 * a RowScope receiver, so it runs only where a RowScope is in scope, such as inside a Row's
 * content. Every body places a text label first, then a weighted spacer. The first three also add
 * a tinted trailing icon; the last four show a fixed literal label and nothing after the spacer.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

internal object ComposableSingletonsUbiHomeViewTopBar {
    @JvmField
    var lambda1: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.Home_SetupDevice),
                color = UbiAppStyle.styleSheet.melroRioTextColor,
            )
            // Modifier.weight is a RowScope modifier. Since this spacer is the only weighted
            // child, it takes all width left after the text and icon are measured, which pushes
            // the icon to the trailing edge.
            Spacer(Modifier.weight(1f))
            // A null contentDescription marks the icon as decorative, so accessibility services
            // announce only the text.
            Icon(
                painter = painterResource(R.drawable.plus_viewfinder),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colorResource(R.color.melroRioBlueColor),
            )
        }

    @JvmField
    var lambda2: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.Home_SetupDeviceNetwork),
                color = UbiAppStyle.styleSheet.melroRioTextColor,
            )
            Spacer(Modifier.weight(1f))
            Icon(
                painter = painterResource(R.drawable.wifi_router),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colorResource(R.color.melroRioBlueColor),
            )
        }

    @JvmField
    var lambda3: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.Home_DiagnoseDevice),
                color = UbiAppStyle.styleSheet.melroRioTextColor,
            )
            Spacer(Modifier.weight(1f))
            // This icon is drawn at 25 dp rather than the 20 dp used by the other two.
            Icon(
                modifier = Modifier.size(25.dp),
                painter = painterResource(R.drawable.keyboard_badge_eye),
                contentDescription = null,
                tint = colorResource(R.color.melroRioBlueColor),
            )
        }

    @JvmField
    var lambda4: @Composable (RowScope.() -> Unit) =
        @Composable {
            // A literal string is shown exactly as written instead of being read from string
            // resources.
            Text(
                text = "H5 Back Button Test",
                color = UbiAppStyle.styleSheet.melroRioTextColor,
            )
            // With no child after it, the spacer only fills the rest of the row, and the label
            // stays at the start.
            Spacer(Modifier.weight(1f))
        }

    @JvmField
    var lambda5: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = "H5 Test - Bridge",
                color = UbiAppStyle.styleSheet.melroRioTextColor,
            )
            Spacer(Modifier.weight(1f))
        }

    @JvmField
    var lambda6: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = "melrorio-h5-account-package",
                color = UbiAppStyle.styleSheet.melroRioTextColor,
            )
            Spacer(Modifier.weight(1f))
        }

    @JvmField
    var lambda7: @Composable (RowScope.() -> Unit) =
        @Composable {
            Text(
                text = "Local Bridge",
                color = UbiAppStyle.styleSheet.melroRioTextColor,
            )
            Spacer(Modifier.weight(1f))
        }
}
