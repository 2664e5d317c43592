/*
 * Holds one composable list-item lambda in a singleton object, so every use shares the same
 * instance rather than building a new one. Because the lambda is an internal var, any code in this
 * module can replace it.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * Shared composable lambdas of the my-channels list.
 * [lambda1] renders the centered "Sort" header row followed by a divider.
 */
object ComposableSingletonsUbiMyChannelsView {
    /**
     * The LazyItemScope receiver means this can only be called as item content inside a lazy list.
     */
    internal var lambda1: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 16.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // The label is read from string resources on each composition, so it follows the
            // current locale and uses the theme's secondary color.
            Text(
                text = stringResource(R.string.Sort),
                color = MaterialTheme.colors.secondary
            )
        }

        Divider()
    }

}
