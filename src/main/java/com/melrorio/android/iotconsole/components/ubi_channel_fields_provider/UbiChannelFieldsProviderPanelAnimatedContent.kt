/*
 * Builds the body of the channel-field panel inside an AnimatedVisibilityScope: a titled divider
 * header, a search text field, and a content area whose view depends on the filtered field rows.
 * State is shared through MutableState holders owned by the caller. The search field writes into
 * searchText, and fieldRowsFiltered decides between a loading view, an empty view or a list. The
 * selected holder goes to both the header and the list builder.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField

/**
 * Content shown inside the panel's animated visibility: header, search field and the field list.
 */
@Composable
internal fun AnimatedVisibilityScope.UbiChannelFieldsProviderPanelAnimatedContent(
    onClickDismiss: () -> Unit,
    title: String,
    onSubmit: (UbiChannelField) -> Unit,
    selected: MutableState<UbiChannelField?>,
    searchText: MutableState<String>,
    context: Context,
    fieldRowsFiltered: MutableState<List<FieldRow>?>,
) {
    Column(modifier = Modifier.fillMaxSize(),verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The title slot calls TitleRowContent and immediately invokes the composable lambda it
        // returns, passing onSubmit and selected through to the header row.
        UbiRoundDivider(
            mode = UbiRoundDividerMode.WithTitle,
            title = { TitleRowContent(onClickDismiss,title,onSubmit,selected)() },
            onClickDismiss = { onClickDismiss() }
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Each edit is written back to searchText, so anything reading that state recomposes; this
        // call does no filtering itself.
        UbiTextField(
            text = searchText.value,
            prefixIcon = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) },
            placeholder = context.getString(R.string.Search),
            onValueChange = { searchText.value = it }
        )
        // Content
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null branch must come first, because the `!!` in the next branch relies on it to
            // avoid throwing.
            when {
                // Null means no rows yet and shows a placeholder, while an empty list means none
                // matched.
                fieldRowsFiltered.value == null -> {
                    UbiLoadingPlaceHolderView()
                }

                fieldRowsFiltered.value!!.isEmpty() -> {
                    UbiEmptyDataView()
                }

                else ->{
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // FieldRowsLazyColumnContent returns a LazyListScope extension lambda;
                        // `invoke(this)` supplies this LazyColumn's scope as its receiver.
                        FieldRowsLazyColumnContent(fieldRowsFiltered,selected).invoke(this)
                    }
                }
            }
        }
    }
}
