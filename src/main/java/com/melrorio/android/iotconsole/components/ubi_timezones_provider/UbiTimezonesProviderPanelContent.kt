/*
 * Builds the body of a timezone picker panel as a Compose column holding a divider with a title
 * row, a search field and a lazy list of timezones. All state is owned by the caller. This code
 * writes searchText as the user types and passes selectedTimezone to both the title row and the
 * list builder. The rows come from filteredTimezones as given, because no filtering by searchText
 * happens here.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.entities.UbiTimezone

/**
 * Content of the timezone picker panel: a titled divider, a search field and the
 * list of timezones matching the current search text.
 */
@Composable
internal fun AnimatedVisibilityScope.UbiTimezonesProviderPanelContent(
    onClickDismiss: () -> Unit,
    context: Context,
    searchText: MutableState<String>,
    title: String,
    onSubmit: (UbiTimezone?) -> Unit,
    selectedTimezone: MutableState<UbiTimezone?>,
    lazyListState: LazyListState,
    filteredTimezones: SnapshotStateList<UbiTimezone>
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title row receives onSubmit together with selectedTimezone, so submitting from the
        // panel goes through that row; the divider and the row each also receive onClickDismiss.
        UbiRoundDivider(
            UbiRoundDividerMode.WithTitle,
            title = { UbiTimezonesProviderTitleRow(title, onClickDismiss, onSubmit, selectedTimezone) },
            onClickDismiss = { onClickDismiss() }
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The field is controlled: it shows searchText.value and writes every change back, so its
        // text is only what the shared state holds.
        UbiTextField(
            text = searchText.value,
            prefixIcon = ComposableSingletonsUbiTimezonesProviderPanelKt.`lambda-2`,
            placeholder = context.getString(R.string.Search),
            onValueChange = { searchText.value = it }
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // lazyListState comes from the caller, so the scroll position lives outside this
            // content and the caller can read or drive it.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState,
                content = remember(filteredTimezones, selectedTimezone) {
                    // remember is keyed on the list and state objects themselves, not their
                    // contents, so the builder is rebuilt only when different instances arrive;
                    // edits inside them show up only through reads the built content makes while
                    // the list runs.
                    TimezoneListBuilder(filteredTimezones, selectedTimezone)
                }
            )
        }
    }
}
