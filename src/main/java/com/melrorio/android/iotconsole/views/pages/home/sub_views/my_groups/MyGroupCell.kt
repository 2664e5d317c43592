/*
 * Draws one card of the groups grid, with tap targets that depend on whether the group at `index`
 * in `groupsFiltered` is shared. A shared group gets one trash row that runs
 * `UbiMyGroupsRemoveSharingAction`. An owned group gets a pencil row for `EditGroupClick` and a
 * trash row for `DeleteGroupClick`. Every action gets the same `selectedItemIndex` and
 * `groupsFiltered` state holders, so the cell passes on state it does not own, while taps on the
 * card itself clear the selection.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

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
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references to the caller's state, not copies of it. When `invoke` runs,
 * `groupsFiltered.value` must be non-null and `index` must be a valid position in it, or the
 * lookup throws.
 */
internal class MyGroupCell(
    private val selectedItemIndex: MutableState<Int?>,
    private val index: Int,
    private val groupsFiltered: MutableState<List<UbiGroup>?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val promptProviderState: State<UbiPromptProviderState>
) {
    /**
     * As an operator, this runs through a call on the instance itself inside a composition. It
     * reads `groupsFiltered.value`, so it composes again when that list is replaced and can switch
     * between the shared and owned layouts.
     */
    @Composable
    operator fun invoke() {
        // The card is 150x96 dp. An owned group gets two 48 dp full-width rows, which cover the
        // whole height, so taps there go to the row actions. The card's own click that clears the
        // selection is only reached where no row sits.
        Box(
            modifier = Modifier
                .size(
                    width = 150.dp,
                    height = 96.dp
                )
                .border(
                    BorderStroke(0.6.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.12f)),
                    RoundedCornerShape(8.dp)
                )
                .background(
                    UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    RoundedCornerShape(8.dp)
                )
                .clickable(onClick = UbiMyGroupsClearSelectionAction(selectedItemIndex)),
            contentAlignment = Alignment.TopStart
        ) {
            // The column stacks its rows from the top. For an owned group the pencil row takes the
            // first 48 dp and the trash row the second 48 dp, which together fill the 96 dp card.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Shared groups can only be removed; owned groups can be edited or deleted
                if (groupsFiltered.value!![index].sharedAccessMark) {
                    // This is a single 48 dp row, so the lower half of a shared card is left to
                    // the card's own click.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clickable(onClick = UbiMyGroupsRemoveSharingAction(scope, context, index, selectedItemIndex, groupsFiltered))
                    ) {
                        // The 30 dp icon sits centred in the 48 dp row because of the row's
                        // alignment and arrangement.
                        Icon(
                            painterResource(id = R.drawable.trash),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = colorResource(id = R.color.melroRioMutedColor)
                        )
                    }
                } else {
                    // Only the edit action gets `promptProviderState`. The remove and delete
                    // actions are built without it.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clickable(onClick = EditGroupClick(scope, context, index, selectedItemIndex, groupsFiltered, promptProviderState))
                    ) {
                        // The pencil drawable marks the edit target and uses the same muted tint
                        // as the trash icons.
                        Icon(
                            painterResource(id = R.drawable.pencil),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = colorResource(id = R.color.melroRioMutedColor)
                        )
                    }
                    // This row starts 48 dp down, where the pencil row ends, and runs to the
                    // bottom edge of the card.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clickable(onClick = DeleteGroupClick(scope, context, index, selectedItemIndex, groupsFiltered))
                    ) {
                        // This is the same trash drawable and tint as the shared-group row. The
                        // icon alone does not show whether a tap deletes the group or removes
                        // sharing; the `sharedAccessMark` branch decides which action is attached.
                        Icon(
                            painterResource(id = R.drawable.trash),
                            contentDescription = null,
                            modifier = Modifier.size(30.dp),
                            tint = colorResource(id = R.color.melroRioMutedColor)
                        )
                    }
                }
            }
        }
    }
}
