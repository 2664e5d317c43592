/*
 * Draws one sharing entry as a 150 by 48 dp rounded tile holding a trash icon; the caller
 * constructs the class and then calls it as a composable. The constructor captures the selection
 * state, coroutine scope, context, row index and channel. Taps on the tile go to
 * ClearSelectionForRemoveAction, and taps on the inner row go to RemoveSharingClickAction, and
 * both receive the same selection state.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope

/**
 * The index and channel are not read here and are passed unchanged to the removal action; the
 * selection state is a caller-supplied MutableState, so writes through it recompose whatever reads
 * it.
 */
class UbiChannelSharingItem(private val selectedItemIndex: MutableState<Int?>, private val scope: CoroutineScope, private val context: Context, private val index: Int, private val channel: UbiChannel) {

    @Composable
    operator fun invoke() {
        // The 0.6 dp stroke is onSurface at 12% alpha, so it follows the active Material theme.
        val localBorderParameter = BorderStroke(
            0.6.dp,
            MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
        )
        Box(
            modifier = Modifier
                .size(150.dp, 48.dp)
                .border(
                    border = localBorderParameter,
                    RoundedCornerShape(8.dp)
                )
                .background(
                    color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    RoundedCornerShape(8.dp)
                )
                .clickable(
                    onClick = remember(selectedItemIndex) { ClearSelectionForRemoveAction(selectedItemIndex) }
                )
        ) {
            Column(
                modifier = Modifier,
            ) {
                // The row fills the width and the full 48 dp height of the box, covering the whole
                // tile; its action is not remembered and is rebuilt on every recomposition.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable(
                            onClick = RemoveSharingClickAction(scope, context, index, channel, selectedItemIndex)
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.trash),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colorResource(id = R.color.melroRioMutedColor)
                    )
                }
            }
        }
    }
}
