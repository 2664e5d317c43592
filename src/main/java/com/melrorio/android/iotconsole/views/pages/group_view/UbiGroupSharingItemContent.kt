/*
 * Draws one group sharing entry as a fixed-size, rounded, bordered tile with a trash icon. The
 * tile carries a ClearSelectionOnRemoveAction that is remembered per selectedItemIndex holder. The
 * icon row carries a RemoveSharingAction built from the scope, index, group, selection state,
 * sharing-list state and context. Both actions receive the caller's own selectedItemIndex
 * MutableState.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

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
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope

/**
 * Calling an instance runs invoke, so it can sit inline inside a parent composable.
 */
class UbiGroupSharingItemContent(
    private val selectedItemIndex: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val index: Int,
    private val group: UbiGroup,
    private val groupSharingData: MutableState<List<UbiGroupSharing>?>,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        val borderWidth = 0.6.dp
        val shape = RoundedCornerShape(8.dp)
        val borderColors = MaterialTheme.colors.onSurface
        // Reading the Float value and converting it back gives 0.6.dp again, so borderWidth2
        // equals borderWidth.
        val borderWidth2 = borderWidth.value.dp
        // The outline uses the theme's onSurface colour at 12 percent opacity.
        val myCustomBorder = BorderStroke(borderWidth2, borderColors.copy(alpha = 0.12f))

        val colorBG = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor

        // The key is the state holder itself, so the action is rebuilt only when a different
        // MutableState is passed, not when the selected index changes.
        val onItemClicked = remember(selectedItemIndex) {
            ClearSelectionOnRemoveAction(selectedItemIndex = selectedItemIndex)
        }

        // Border and background share the 8 dp rounded shape so the fill follows the outline; the
        // tile is 150 by 48 dp.
        val customModifier = Modifier
            .size(150.dp, 48.dp)
            .border(myCustomBorder, shape)
            .background(colorBG, shape)
            .clickable(onClick = onItemClicked)

        Box(
            modifier = customModifier,
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // With full width and 48 dp height, the row covers the whole tile; its
                // RemoveSharingAction is created anew on every recomposition.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable(onClick = RemoveSharingAction(scope, index, group, selectedItemIndex, groupSharingData, context)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null contentDescription makes accessibility services treat the icon as
                    // decorative.
                    Icon (
                        painter = painterResource(
                            id =  R.drawable.trash),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colorResource(id = R.color.melroRioMutedColor),
                    )
                }
            }
        }
    }
}
