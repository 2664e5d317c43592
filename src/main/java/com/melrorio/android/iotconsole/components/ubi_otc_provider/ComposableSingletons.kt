/*
 * Holds two composable lambdas stored as fields of nested objects, so each is built once and
 * reused. One draws a 15 dp shield icon, and the other shows the Submit string as text.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

object ComposableSingletons {
    object UbiOTCProviderPanel {
        /**
         * A null contentDescription marks the icon as decorative, so accessibility services skip
         * it.
         */
        internal val lambda1: @Composable () -> Unit =  {
            Icon(
                painter = painterResource(R.drawable.shield_checkered),
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )
        }

        /**
         * The RowScope receiver means this can only be passed to a slot that supplies a RowScope,
         * such as button content.
         */
        internal val lambda2: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.Submit))
        }
    }

}
