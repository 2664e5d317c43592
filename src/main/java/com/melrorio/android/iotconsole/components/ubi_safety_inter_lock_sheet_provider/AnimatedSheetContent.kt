/*
 * Lays out a full-size sheet column with an optional title bar, an 8 dp gap, then a scrolling list
 * with one row per lockable field and a single submit item at the end. The one groupsDict state
 * object is handed to every field row and to the submit item, so they all read and write the same
 * field-to-group map. Scroll position lives in the caller-owned lazyListState. animateScope goes
 * only to the title bar's dismiss action, while scope goes only to the submit item.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.entities.channel.UbiChannelMetadataKey
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AnimatedVisibilityScope.AnimatedSheetContent(
    feature: UbiProductProfile.Feature?,
    context: Context,
    animateScope: CoroutineScope,
    onClickDismiss: () -> Unit,
    lazyListState: LazyListState,
    fieldsLockable: List<UbiChannelField>,
    metadataKey: UbiChannelMetadataKey,
    channel: UbiChannel,
    groupsDict: MutableState<Map<UbiChannelField, Int?>>,
    maxGroupCount: Int,
    scope: CoroutineScope,
    onSubmit: (String) -> Unit
) = Column(Modifier.fillMaxSize()) {
    // A null feature skips the title bar entirely, so the sheet then starts with the spacer;
    // otherwise the title text is the feature's label resolved through context.
    feature?.let {
        TitleBar(
            onClickDismiss = onClickDismiss,
            title = it.label(context),
            dismissAction = SafetyInterlockDismissAction(animateScope, onClickDismiss)
        )
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState
        ) {
            // The index is unused, and an empty fieldsLockable leaves the submit item as the
            // list's only entry.
            itemsIndexed(fieldsLockable) { _, field ->
                FieldRow(
                    maxGroupCount,
                    groupsDict,
                    context,
                    groupForField(groupsDict, field),
                    metadataKey,
                    field,
                    channel
                )
            }
            item {
                // The submit builder returns a function, which is invoked at once with this item's
                // scope as its receiver.
                SafetyInterlockSubmitItem(scope, onSubmit, groupsDict)(this)
            }

        }
    }
}
