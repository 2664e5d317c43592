package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import android.content.Context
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
 * Bordered box of a virtual field with a trash icon row.
 *
 * @param selectedItemIndex updated when the box is clicked
 * @param scope passed to the click action of the trash icon row
 * @param context passed to the click action of the trash icon row
 * @param index index of the virtual field this box belongs to
 *
 */
internal class VirtualFieldRowContent(
    private val selectedItemIndex: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val index: Int,
) {

    /**
     * Called from a composable content lambda: VirtualFieldRowContent(...)().
     */
    @Composable
    operator fun invoke() {
        // Border comes before background, so the outline is drawn over the fill. Both use the same
        // 8 dp shape, so their corners match.
        Box(
            modifier = Modifier
                .size(width = 150.dp, height = 48.dp)
                .border(
                    width = 0.6.dp,
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(8.dp),
                )
                .background(
                    color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    shape = RoundedCornerShape(8.dp),
                )
                .clickable(onClick = remember(selectedItemIndex) { DismissSelectionAction(selectedItemIndex) }),
            contentAlignment = Alignment.TopStart,
        ) {
            Column {
                // The row fills the width and is 48 dp tall like the box, so it covers the whole
                // box. Unlike the box's remembered handler, its click handler is created anew on
                // every recomposition.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable(onClick = DeleteVirtualFieldLaunch(scope, context, index, selectedItemIndex)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null contentDescription makes accessibility services treat the icon as
                    // decorative.
                    Icon(
                        painter = painterResource(R.drawable.trash),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = colorResource(R.color.melroRioMutedColor),
                    )
                }
            }
        }
    }

}
