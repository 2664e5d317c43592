/*
 * Shows a picker panel made of a one-line title bar in the theme's primary colour above a
 * scrolling list of options. The list items come from UbiPickerProviderOptionsContent, which
 * receives the options, animation scope, provider state and initial option as given.
 */
package com.melrorio.android.iotconsole.components.ubi_picker_provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The title and options are read through State objects, so a change to their values recomposes
 * this panel.
 */
@Composable
internal fun UbiPickerProviderContent(
    title: State<String>,
    options : State<List<UbiPickerProviderState.Option>>,
    animateScope: CoroutineScope,
    providerState: UbiPickerProviderState,
    initOption :  State<UbiPickerProviderState.Option?>,
){
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colors.primary)
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = title.value,
                color = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.primary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

        }
        // Placed after the title row, this box fills the height left below the bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                content = UbiPickerProviderOptionsContent(
                    options,
                    animateScope,
                    providerState,
                    initOption
                )
            )
        }
    }
}
