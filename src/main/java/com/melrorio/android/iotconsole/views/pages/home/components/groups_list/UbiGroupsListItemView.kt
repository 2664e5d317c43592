/*
 * Draws one tappable entry in the groups list and passes gestures on it back to the caller. The
 * row shows a folder icon, which becomes a person-badge icon when the group has the shared-access
 * mark, then the group name, its channel count and a forward chevron. A tap launches a coroutine
 * that passes the group through onGroupClick to onNavigateGroup. A long press calls onLongPress
 * with no argument, so the caller must already know which group it means.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.groups_list

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.launch

/**
 * Everything shown comes from group. Both callbacks are called only from the pointer handler
 * below, never during composition.
 */
@Composable
fun UbiGroupsListItemView(
    group: UbiGroup,
    onLongPress: () -> Unit,
    onNavigateGroup: (UbiGroup) -> Unit
) {

    // The scope is remembered across recompositions and is cancelled when this row leaves the
    // composition, along with any tap coroutine still pending.
    val coroutineScope = rememberCoroutineScope()

    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .height(48.dp)
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .pointerInput(group) {
                // Keyed on the group, so a tap opens the group the row shows now (rows are reused
                // by position when the list reloads, e.g. after a rename).
                detectTapGestures (
                    onLongPress = {
                        onLongPress()
                    },
                    onTap = {
                        coroutineScope.launch {
                            // Runs inside the launched coroutine, so navigation is dispatched on
                            // the composition's scope rather than run directly in the gesture
                            // callback.
                            onGroupClick(group, onNavigateGroup)
                        }
                    }
                )
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.padding(start = 6.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
            // Only the drawable changes with sharedAccessMark. Both branches keep the same 16 dp
            // box, so the name starts at the same position either way.
            if (group.sharedAccessMark) {
                Box(modifier = Modifier.size(16.dp)) {
                    Icon(
                        painter = painterResource(R.drawable.folder_badge_person_crop),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colorResource(R.color.melroRioMutedColor)
                    )
                }
            } else {
                Box(modifier = Modifier.size(16.dp)) {
                    Icon(
                        painter = painterResource(R.drawable.folder),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colorResource(R.color.melroRioMutedColor)
                    )
                }
            }
        }
        // weight(1f) gives the name all the width the count and chevron leave, so a long name is
        // cut to one line with an ellipsis instead of pushing them off the row.
        Text(
            text = group.groupName,
            modifier = Modifier
                .weight(1f)
                .padding(start = 5.dp, end = 10.dp),
            color = UbiAppStyle.styleSheet.melroRioTextColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.body1
        )
        // Shows the raw count, so 12 channels displays as "12". It has no padding of its own and
        // sits between the name's 10 dp end padding and the chevron.
        Text(
            text = group.totalChannels.toString(),
            color = Color.Gray,
            style = MaterialTheme.typography.body1
        )
        Column(verticalArrangement = Arrangement.Center) {
            Icon(
                painter = painterResource(R.drawable.chevron_forward),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background)
            )
        }
    }
}

/**
 * Forwards group to onNavigateGroup unchanged, adding no checks or other work.
 */
fun onGroupClick(group: UbiGroup, onNavigateGroup: (UbiGroup) -> Unit) {
    onNavigateGroup(group)
}
