/*
 * Draws a fixed-size rounded card holding one remove row for the DataSheet entry at a given index.
 * The class is itself a composable function value, so a caller can pass an instance wherever a
 * composable lambda is expected. Clicking the card uses a handler built from the selection state,
 * and clicking the row uses a handler built from the coroutine scope, entry, index, selection
 * state and shared data.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.CoroutineScope

/**
 * selectedItemIndex and data are MutableState objects owned by the caller, so writes made through
 * them by the click handlers reach every composable that reads the same state.
 */
class UbiCachedAccountProviderRemoveItemContent(
    private val selectedItemIndex: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val dataSheet: DataSheet,
    private val index: Int,
    private val data: MutableState<ViewData<DataSheet>>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The border and background use the same 8dp rounded shape, so the fill matches the 0.6dp
        // outline. The card's handler is remembered under selectedItemIndex, so it is rebuilt only
        // when a different state object is passed in.
        Box(modifier = Modifier
            .size(150.dp, 48.dp)
            .border(
                BorderStroke(.6.dp, MaterialTheme.colors.onSurface.copy(0.12f)),
                shape = RoundedCornerShape(8.dp)
            )
            .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, shape = RoundedCornerShape(8.dp))
            .clickable(onClick = remember(selectedItemIndex) { ClearSelectionActionA(selectedItemIndex) }),
            contentAlignment = Alignment.TopStart) {
            // DeleteOptionAction is built during composition as the Row's click handler. It is not
            // remembered, so each recomposition builds a new one. The Row fills the Box's full
            // width and 48dp height.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // 删除
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clickable(onClick = DeleteOptionAction(scope, dataSheet, index, selectedItemIndex, data)),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically) {
                    // The row centres the text and icon as a group, and this padding adds 10dp in
                    // front of the label.
                    Text(
                        text = stringResource(R.string.Rule_Operation_Remove),
                        modifier = Modifier.padding(start = 10.dp)
                    )
                    // The null contentDescription makes accessibility services skip the icon,
                    // which leaves the text as the row's only spoken label.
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
