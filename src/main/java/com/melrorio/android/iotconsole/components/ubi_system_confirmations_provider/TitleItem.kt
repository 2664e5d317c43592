/*
 * Renders one lazy list item: a centered, single-line title row, then a divider. The title state
 * may hold a string resource id or a literal string, and any other value shows empty text.
 */
package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

// 标题 Item
@Composable
internal fun LazyItemScope.TitleItem(title: State<Any?>) {
    // Padding comes before background, so the 12dp and 16dp margins stay outside the colored area.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 16.dp)
            .fillMaxWidth()
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // An Int is resolved as a string resource id; long titles end in an ellipsis on one line
        // rather than wrapping.
        Text(
            text = when (val x = title.value) {
                is Int -> stringResource(id = x)
                is String -> x
                else -> ""
            },
            color = MaterialTheme.colors.secondary,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
    // Emitted after the Row in the same item, outside the Row's padding and background.
    Divider()
}
