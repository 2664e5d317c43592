/*
 * Shows one group-sharing entry as a rounded card holding two single-line texts, the entry's
 * related-account label and that account's username, and passes long presses on the card's inner
 * row to the caller. The UbiGroupSharing entry supplies both strings; the caller supplies the
 * long-press action.
 */
package com.melrorio.android.iotconsole.views.pages.group_view.tabs.sharing.components

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.entities.group.UbiGroupSharing
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiGroupSharingItemView(
        groupSharing: UbiGroupSharing,
        onLongPress: () -> Unit
) {

    val computedRelatedAccountLabel =
            groupSharing.computedRelatedAccountLabel
    // Empty when relatedAccount or its username is null, so the second text still renders.
    val username =
            groupSharing.relatedAccount?.username.orEmpty()
    val shape: Shape = RoundedCornerShape(8.dp)

    // Padding comes before background, so the 16/8 dp gap stays outside the painted rounded card.
    Box(
            modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .padding(vertical = 8.dp)
                    .background(
                            shape = shape,
                            color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor
                    )
                    .clip(shape),
            contentAlignment = Alignment.TopStart
    ) {
        // Because pointerInput follows the padding, only the area inside the 16/8 dp inner padding
        // detects long presses. The detector is keyed on Unit, so it is not restarted on
        // recomposition.
        Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 16.dp)
                        .padding(vertical = 8.dp)
                        .background(
                                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor
                        )
                        .pointerInput(Unit) {
                            detectTapGestures(
                                    onLongPress = { onLongPress() },
                            )
                        }
        ) {
            // The weights split the row's width between the two texts: with 300 dp of width, the
            // label gets 198 dp and the username 102 dp. Longer text is cut to one line with an
            // ellipsis.
            Text(
                    modifier = Modifier
                            .weight(0.66F),
                    text = computedRelatedAccountLabel,
                    color = MaterialTheme.colors.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
            )
            // Even an empty username keeps its 0.34 share of the row.
            Text(
                    modifier = Modifier
                            .weight(0.34F),
                    text = username,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
            )
        }
    }

}
