/*
 * Lays out a full-size language picker: a titled round divider, an 8 dp gap, then a scrolling list
 * of the filtered languages. The selectedLanguage state is shared between the title bar and every
 * row. Rows read it to mark the chosen language and write it when tapped, and the title bar gets
 * the same state object along with onSubmit. Scroll position lives in the caller-owned
 * lazyListState, so it outlasts this composable.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.entities.UbiLanguage

/**
 * A null selectedLanguage means no row is marked as selected.
 */
@Composable
internal fun AnimatedVisibilityScope.UbiLanguagesPanelContent(
    onClickDismiss: () -> Unit,
    title: String,
    onSubmit: (UbiLanguage) -> Unit,
    selectedLanguage: MutableState<UbiLanguage?>,
    lazyListState: LazyListState,
    filteredLanguages: SnapshotStateList<UbiLanguage>,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // onClickDismiss reaches the divider twice: once through the title bar and once through
        // the trailing lambda.
        UbiRoundDivider(
            mode = UbiRoundDividerMode.WithTitle,
            {
                LanguageTitleBar(
                    onClickDismiss,
                    title,
                    onSubmit,
                    selectedLanguage
                )
            },
            { onClickDismiss() }
        )

        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The list uses the caller's lazyListState, so replacing or resetting that state
            // changes the list's scroll position.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = lazyListState
            ) {
                // No item key is given, so rows are identified by position. The selected check
                // uses UbiLanguage equality, and writing the state recomposes the rows that read
                // it.
                itemsIndexed(
                    items = filteredLanguages,
                    itemContent = { _, language ->
                        LanguageRow(
                            language = language,
                            isSelected = language == selectedLanguage.value,
                            onSelect = { selected ->
                                selectedLanguage.value == selected
                                selectedLanguage.value = selected
                            }
                        )
                    }
                )
            }
        }
    }
}
