/*
 * Shows channel fields as a bottom-anchored, animated selection dialog with a search box, and
 * renders one row of that list. The panel wraps each field in a FieldRow and filters the rows by
 * the search text into fieldRowsFiltered. It hands that state, the search text and the current
 * selection to UbiChannelFieldsProviderPanelAnimatedContent, which shows them inside an
 * AnimatedVisibility. BuildFieldRow draws a single row; the caller decides whether it counts as
 * selected and handles the tap.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_fields_provider

import android.view.Gravity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.unit

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Bottom-anchored dialog that lists channel fields with a search box. Tapping a row selects it (or
 * clears it when already selected), and the title bar's submit passes the selection to onSubmit.
 * Closing by any other path never calls onSubmit.
 */
@Composable
fun UbiChannelFieldsProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String,
    channelFields: List<UbiChannelField>,
    field: UbiChannelField?,
    onSubmit: (UbiChannelField?) -> Unit
) {
    // Read here in the outer composition, before the Dialog, and then passed down to the animated
    // content as a plain parameter.
    val context = LocalContext.current
    /**
     * Animation
     * */
    val animateTrigger = remember { mutableStateOf(false) }
    // Durations are in milliseconds. The fade-in adds 500 to this value, so with 300 it runs 800
    // ms and is still fading after the 300 ms slide has ended.
    val enterAnimDuration: Long = 300
    val exitAnimDuration: Long = 300
    val enterAnimationSpec = tween<IntOffset>(
        durationMillis = enterAnimDuration.toInt(),
        easing = FastOutLinearInEasing
    )
    val exitAnimationSpec = tween<IntOffset>(
        durationMillis = exitAnimDuration.toInt(),
        easing = FastOutLinearInEasing
    )
    // Runs once, on first composition. The trigger starts false and flips to true only after the
    // first frame, so AnimatedVisibility plays its enter transition. If the trigger started true,
    // the content would simply appear without animating.
    LaunchedEffect (Unit) {
        launch { animateTrigger.value = true }
    }
    // Null until the filtering effect below has run once, so the content sees null on its first
    // frame, before any rows exist.
    val fieldRowsFiltered: MutableState<List<FieldRow>?> = remember { mutableStateOf(null) }
    val searchText = remember {mutableStateOf("")}
    // The remember has no key, so this holds the field passed in at first composition. A later
    // change to the field argument does not reset the selection.
    val selected = remember { mutableStateOf(field) }
    // Keyed on the search text and channelFields, so the rows are rebuilt from channelFields on
    // every keystroke and whenever a new channelFields list arrives.
    LaunchedEffect(searchText.value, channelFields) {
        val allRows = channelFields.map {
            FieldRow(
                field = it
            )
        }.toMutableStateList()
        // An empty query keeps every row.
        if (searchText.value.isEmpty()) {
            fieldRowsFiltered.value = allRows
        } else {
            // Matching is case-insensitive and looks for the query as a substring of the label,
            // the key or the unit label. For example, the query "TEMP" keeps a field whose key is
            // "temperature". A row is kept if any one of the three matches.
            fieldRowsFiltered.value = allRows.filter {
                it.field.computedLabel.lowercase().contains(searchText.value.lowercase())
                        || it.field.key.lowercase().contains(searchText.value.lowercase())
                        || it.field.unit.label.lowercase().contains(searchText.value.lowercase())
            }
        }
    }
    // The scope is tied to this composition and is cancelled when the panel leaves it.
    val coroutineScope = rememberCoroutineScope()
    // Rather than calling onClickDismiss inline from onDismissRequest, this queues it as a
    // coroutine on that scope. It runs for back presses and, when dismissOnClickOutside allows it,
    // for taps outside the dialog.
    fun onClickDismissWithAnim() {
        coroutineScope.async { onClickDismiss() }
    }
    fun goAhead() {
        onSubmit(selected.value)
    }
    /**
     * Main Ui
     * */
    Dialog(
        onDismissRequest = ::onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
        )
    ) {
        // Inside a Dialog, the parent of the composed view is the DialogWindowProvider, which is
        // why the cast is needed. Setting Gravity.BOTTOM pins the window to the bottom of the
        // screen. This line runs again on each recomposition of the dialog content.
        LocalView.current.parent.let {
            (it as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
        }
        val displayMetrics = LocalConfiguration.current
        val screenHeightDp = displayMetrics.screenHeightDp
        // Sets the sheet to 80% of the screen height, with the fraction cut off by toInt. For
        // example, a screen of 811 dp gives 648 dp.
        val targetH = (screenHeightDp * 0.8).toInt()
        // Only the top corners are rounded. Arrangement.Bottom keeps the animated content pressed
        // to the bottom of this fixed-height column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomStart = 0.dp,
                        bottomEnd = 0.dp
                    )
                )
                .height(targetH.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start
        ) {
            // An offset of { it } means the full content height. The content slides up from just
            // below its own bottom edge on enter and slides back down on exit. selected and
            // searchText are passed as MutableState, so when the content writes searchText, the
            // filtering effect above runs again.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(
                    enterAnimationSpec,
                    initialOffsetY = { it },
                ) + fadeIn(
                    tween(
                        durationMillis = enterAnimDuration.toInt() + 500
                    )
                ),
                exit = slideOutVertically(
                    exitAnimationSpec,
                    targetOffsetY = { it },
                ) + fadeOut(
                    tween(
                        durationMillis = exitAnimDuration.toInt()
                    )
                ),
                content = {
                    UbiChannelFieldsProviderPanelAnimatedContent(
                        onClickDismiss = onClickDismiss,
                        title = title,
                        onSubmit = onSubmit,
                        selected = selected,
                        searchText = searchText,
                        context = context,
                        fieldRowsFiltered = fieldRowsFiltered,
                    )
                }
            )
        }
    }
}

/**
 * A stateless row. Selection is decided entirely by the isSelected flag, and a tap reports the
 * whole FieldRow to onSelect.
 */
@Composable
fun BuildFieldRow(
    fieldRow: FieldRow,
    isSelected: Boolean,
    onSelect: (FieldRow) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // clickable comes before padding in the chain, so the 16 dp padded area also
                // responds to taps and shows the ripple.
                onSelect(fieldRow)
            }
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label all the width left over, which keeps the checkmark at the
        // row's right end.
        Text(
            text = fieldRow.field.computedLabel,
            modifier = Modifier.weight(1f),
        )
        // Unselected rows reserve no space for the icon, so their label can use the full width.
        if (isSelected) {
            Icon(
                painter = painterResource(id = R.drawable.checkmark_circle_fill),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = colorResource(id = R.color.melroRioGreenColor)
            )
        }
    }
}
