/*
 * Builds the rows of a picker list by being passed as the content lambda of a lazy list, adding
 * one row per option. Each row is clickable and hands its option to UbiPickerSubmitAction together
 * with the shared coroutine scope and provider state. A fixed 20dp leading slot shows a check icon
 * only on the row matching the initial option. The slot stays empty on other rows, so all labels
 * line up. An optional trailing icon is pushed to the row's end.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type (LazyListScope) -> Unit, so an instance can be given directly
 * wherever a lazy list expects its content block.
 */
internal class UbiPickerProviderOptionsContent(
    private val options: State<List<UbiPickerProviderState.Option>>,
    private val animateScope: CoroutineScope,
    private val providerState: UbiPickerProviderState,
    private val initOption: State<UbiPickerProviderState.Option?>,
) : (LazyListScope) -> Unit {
    override fun invoke(
        lazyListScope: LazyListScope,
    ) {
        // Read once per invoke, so every item added in this pass comes from the same list.
        val options = options.value
        val animateScope = animateScope
        val providerState = providerState
        // Kept as State rather than read here, so each row reads the current selection when it
        // composes.
        val initOption = initOption

        lazyListScope.items(
            items = options,
        ) {
            // Each row builds its own submit action bound to its option.
            Row(
                modifier = Modifier
                    .padding(12.dp)
                    .fillMaxWidth()
                    .clickable(onClick = UbiPickerSubmitAction(animateScope, providerState, it)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses Option equality, so only rows equal to the initial option get the check.
                if (initOption.value != null && initOption.value == it) {
                    Box(
                        modifier = Modifier
                            .width(20.dp)
                            .wrapContentHeight(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.choose),
                            contentDescription = null,
                            modifier = Modifier.size(15.dp),
                            tint = Color.Black,
                        )
                    }
                } else {
                    // Empty box of the same width keeps labels aligned with checked rows.
                    Box(
                        modifier = Modifier
                            .width(20.dp)
                            .wrapContentHeight(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                    }
                }
                Text(text = it.label, modifier = Modifier)
                // Weight takes the leftover width and pushes the trailing icon to the far end.
                Spacer(modifier = Modifier.weight(1f))
                // An icon of 0 skips the trailing icon entirely.
                if (it.icon != 0) {
                    Icon(
                        painter = painterResource(id = it.icon),
                        contentDescription = null,
                        modifier = Modifier
                            .size(20.dp),
                        tint = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background),
                    )
                }
            }
        }
    }
}
