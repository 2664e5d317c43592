/*
 * Supplies six fixed composable lambdas, three icons and three text labels, all drawn in white.
 * Each is a val on an object, so it is built once when the object first loads and every read
 * returns that same instance.
 */
package com.melrorio.android.iotconsole.components.ubi_scan

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R

// Icon and label content for the torch, album and manual-entry buttons of the scan view.
internal object ComposableSingletonsUbiScanCodeViewKt {
    /**
     * The icon has no content description, so accessibility services treat it as decorative and
     * the neighbouring label must name the action.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.flashlight_on_fill),
            contentDescription = null,
            modifier = Modifier.padding(3.dp),
            tint = Color.White)
    }
    /**
     * The string is looked up at composition time, so it follows the current locale.
     */
    internal val `lambda-2`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.ScanCode_Torch),
            color = Color.White,
            fontSize = 16.sp)
    }
    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.photo_stack),
            contentDescription = null,
            modifier = Modifier.padding(3.dp),
            tint = Color.White)
    }
    internal val `lambda-4`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.ScanCode_Album),
            color = Color.White,
            fontSize = 16.sp)
    }
    /**
     * Unlike the other two icons, this one has no 3 dp padding.
     */
    internal val `lambda-5`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.keyboard_badge_ellipsis_fill),
            contentDescription = null,
            tint = Color.White)
    }
    internal val `lambda-6`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.ScanCode_Manually),
            color = Color.White,
            fontSize = 16.sp)
    }
}
