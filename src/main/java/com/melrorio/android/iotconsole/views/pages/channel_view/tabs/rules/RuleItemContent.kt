/*
 * Draws one rule tile, a 150 by 48 dp rounded and bordered box holding a trash icon. An instance
 * captures the shared selection state, a coroutine scope, a context and the rule's position, and
 * calling it emits the tile. A tap on the box goes to ClearSelectionAction, and a tap on the icon
 * row goes to DeleteUserRuleAction.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules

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
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope

/**
 * selectedItemIndex is a MutableState owned by the caller and passed by reference into both
 * actions, while index reaches only the delete action.
 */
class RuleItemContent(
    private val selectedItemIndex: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val index: Int) {

    /**
     * The operator form lets composable code write RuleItemContent(...)() to emit the tile.
     */
    @Composable
    operator fun invoke() {
        Box(
            Modifier
                .size(150.dp, 48.dp)
                .border(
                    BorderStroke(
                        0.6.dp,
                        MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
                    ),
                    RoundedCornerShape(8.dp)
                )
                .background(
                    UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    RoundedCornerShape(8.dp)
                )
                .clickable(
                    onClick = remember(this.selectedItemIndex) {
                        // The action is remembered with the state object as key, so one instance
                        // is reused across recompositions until a different MutableState is passed
                        // in.
                        ClearSelectionAction(
                            this.selectedItemIndex,
                        )
                    }
                )) {

            Column{
                // The row spans the box's full width and its whole 48 dp height, so its handler
                // covers the entire tile, and its delete action is built again on every
                // recomposition.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable (
                            onClick = DeleteUserRuleAction(scope, context, index, selectedItemIndex)
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically)
                {
                    // With a null contentDescription, accessibility services announce no label for
                    // this icon.
                    Icon(painter = painterResource(R.drawable.trash), contentDescription = null, modifier = Modifier.size(30.dp), tint = colorResource(id = R.color.melroRioMutedColor))
                }
            }
        }
    }
}
