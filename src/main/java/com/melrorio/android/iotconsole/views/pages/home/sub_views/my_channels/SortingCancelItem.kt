/*
 * Renders a centered, full-width Cancel row inside a lazy list item. Tapping it hides the
 * sorting-order presentation by setting the caller's flag to false.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SortingCancelItem(
    scope: CoroutineScope,
    isPresentedSortingOrder: MutableState<Boolean>,
) {
    // Because clickable comes after padding, the 16dp vertical padding lies outside the tap area.
    // Because fillMaxWidth comes before clickable, the tap area spans the full row width.
    Row(
        modifier =
            Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .clickable {
                    // Clears the flag inside a coroutine started in the caller's scope, the same
                    // way SortingDismissAction does.
                    scope.launch {
                        isPresentedSortingOrder.value = false
                    }
                },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // Label text and color are read from app resources, so they follow the active locale and
        // resource qualifiers.
        Text(
            text = stringResource(id = R.string.Cancel),
            modifier = Modifier,
            color = colorResource(id = R.color.melroRioPrimaryColor),
        )
    }
}
