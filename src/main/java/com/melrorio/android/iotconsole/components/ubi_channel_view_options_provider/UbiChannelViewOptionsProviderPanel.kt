/*
 * Builds a dialog anchored to the bottom of the window where the user reorders a channel's
 * available fields and cycles each field's visibility among default, visible and hidden, then
 * hands back a list of field view preferences. The rows live in a Compose state list that is
 * seeded once from channel.availableFields. Every row handler assigns a whole new list, which is
 * what makes Compose recompose. Submitting turns the rows, in display order, into FieldProperties
 * whose index is their position, while dismissing only calls onClickDismiss. goAhead and BuildRow
 * do the same submit and per-row editing against a MutableState list that the caller owns.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_view_options_provider

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFields

import java.util.Collections

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Shows the panel as a full-width dialog pinned to the bottom of the window at 80% of the screen
 * height, for example 640dp on an 800dp-tall screen. Nothing is handed back until the check button
 * is pressed. Back press always requests dismissal, and a tap outside does so only when
 * dismissOnClickOutside is true.
 */
@Composable
fun UbiChannelViewOptionsProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String,
    channel: UbiChannel,
    onSubmit: (vprefs: List<UbiChannelVPref.Companion.FieldProperties>) -> Unit,
) {
    val lazyListState = rememberLazyListState()
    // Starts false and is set to true once, by an effect keyed on Unit that runs when the panel
    // first enters composition.
    val animateTrigger = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true
        }
    }

    // Prepare
    var viewOptionRows: List<ViewOptionRow>
            by remember { mutableStateOf(listOf()) }
    // Because the effect is keyed on Unit, it seeds the rows once per entry into composition, and
    // a later change of channel does not rebuild them. Each row gets its list position as first
    // argument and takes its visibility from the field's saved vpref, which may be null. Until
    // this effect runs the list is still empty, so the first frame shows UbiEmptyDataView.
    LaunchedEffect(Unit) {
        viewOptionRows = channel.availableFields.mapIndexed { index, entityField ->
            ViewOptionRow(index, ViewOptionRow.FieldVisible.fromRaw(entityField.vpref?.visible), entityField)
        }
    }

    // Handlers
    val coroutineScope = rememberCoroutineScope()
    // Runs onClickDismiss in a coroutine of the composition's scope instead of calling it inline,
    // and the returned Deferred is dropped. Three dismiss paths go through this lambda: the
    // dialog's own dismiss request, the close button and the divider's dismiss.
    val onClickDismissWithAnim: () -> Unit = {
        coroutineScope.async {
            onClickDismiss()
        }
    }
    // Converts a row into the preference saved for its field. The key, sortIndex and visibility
    // key come from the row, the unit is kept from the field's existing vpref, and the last two
    // arguments are passed as null.
    fun ViewOptionRow.asVPrefFieldProperties(): UbiChannelVPref.Companion.FieldProperties =
        UbiChannelVPref.Companion.FieldProperties(
            field.key,
            sortIndex,
            visible.key,
            field.vpref?.unit,
            null,
            null
        )
    val onClickSubmit: () -> Unit = {
        val vprefs: List<UbiChannelVPref.Companion.FieldProperties> =
            viewOptionRows.mapIndexed { index, viewOptionRow ->
                viewOptionRow.asVPrefFieldProperties()
                    .apply {
                        // Overwrites index with the row's current position so the saved order
                        // follows the user's moves. For example, after the third row is moved up
                        // it goes out with index 1, and the row it passed goes out with index 2.
                        this.index = index
                    }
            }
        onSubmit(vprefs)
    }
    // Moves the row one place up by swapping it with its predecessor in a fresh copy of the list,
    // and assigning that new list is what triggers recomposition. The row is found with indexOf,
    // which matches by equality, and a result of -1 leaves the list as it was.
    val onClickRow: (ViewOptionRow) -> Unit = { row ->
        viewOptionRows = viewOptionRows.toMutableList()
            .apply {
                val rowIndex = indexOf(row)
                if (rowIndex != -1) {
                    // At the top, rowIndex 0 gives max(0, -1) = 0, so the row swaps with itself
                    // and nothing moves.
                    val newRowIndex = max(0, rowIndex - 1)
                    Collections.swap(this, rowIndex, newRowIndex)
                }
            }
    }
    // Moves the row one place down, mirroring onClickRow, and is wired to the down arrow.
    val onClickRowInfo: (ViewOptionRow) -> Unit = { row ->
        viewOptionRows = viewOptionRows.toMutableList()
            .apply {
                val rowIndex = indexOf(row)
                if (rowIndex != -1) {
                    // Inside apply, viewOptionRows still names the state, whose size equals the
                    // copy's. With 3 rows the last one gives min(3, 2) = 2, which is a swap with
                    // itself.
                    val newRowIndex = min(rowIndex + 1, viewOptionRows.size - 1)
                    Collections.swap(this, rowIndex, newRowIndex)
                }
            }
    }
    // Cycles the tapped row's visibility from Default to Visible to Hidden and back to Default.
    // The row is replaced by a copy, so that one entry becomes a new object while every other row
    // keeps its identity.
    val onClickRowVisible: (ViewOptionRow) -> Unit = { row ->
        viewOptionRows = viewOptionRows.map {
            if (it == row) {
                it.copy(
                    visible = when (it.visible) {
                        ViewOptionRow.FieldVisible.Default -> ViewOptionRow.FieldVisible.Visible
                        ViewOptionRow.FieldVisible.Visible -> ViewOptionRow.FieldVisible.Hidden
                        ViewOptionRow.FieldVisible.Hidden -> ViewOptionRow.FieldVisible.Default
                    }
                )
            } else {
                it
            }
        }
    }

    // Setting usePlatformDefaultWidth to false lets the content fill the window width instead of
    // being held to the platform's dialog width.
    Dialog(
        onDismissRequest = onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // Pick gravity
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

        // Get screen size
        val screenHeightDpInt = LocalConfiguration.current.screenHeightDp

        // Make Layout
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height((screenHeightDpInt * 0.8).toInt().dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // Content
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top
            ) {
                // Top Divider
                UbiRoundDivider(
                    mode = UbiRoundDividerMode.WithTitle,
                    title = {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Close does not reset any edits itself; it only requests dismissal
                            // through onClickDismissWithAnim.
                            IconButton(onClick = onClickDismissWithAnim) {
                                Icon(imageVector = Icons.Default.Close, contentDescription = null)
                            }
                            Text(text = title)
                            // Check hands the current rows to onSubmit but does not dismiss the
                            // dialog.
                            IconButton(onClick = onClickSubmit) {
                                Icon(imageVector = Icons.Default.Check, contentDescription = null)
                            }
                        }
                    },
                    onClickDismiss = { onClickDismissWithAnim() }
                )

                // Vertical Spacer
                Spacer(modifier = Modifier.height(8.dp))

                // Descriptions
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(id = R.string.Channel_ViewOptions_Description),
                    )
                }

                // List
                if (viewOptionRows.isEmpty()) {
                    // No data
                    UbiEmptyDataView()
                } else {
                    // Body
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = lazyListState
                    ) {
                        // Items have no key, so Compose tracks them by position, and after a swap
                        // the two slots simply show each other's rows. The callbacks capture the
                        // row instance from this recomposition, which is the instance they later
                        // look up by equality.
                        itemsIndexed(viewOptionRows) { _, row ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Visible
                                Box(
                                    modifier = Modifier
                                        .clickable {
                                            onClickRowVisible(row)
                                        }
                                ) {
                                    // The icon and its tint show the row's three-state visibility:
                                    // default, visible or hidden.
                                    when (row.visible) {
                                        ViewOptionRow.FieldVisible.Default -> {
                                            Icon(
                                                painter = painterResource(R.drawable.a_circle),
                                                contentDescription = null,
                                                modifier = Modifier.size(20.dp),
                                                tint = colorResource(R.color.melroRioBlueColor),
                                            )
                                        }

                                        ViewOptionRow.FieldVisible.Visible -> {
                                            Icon(
                                                painter = painterResource(R.drawable.eye),
                                                contentDescription = null,
                                                modifier = Modifier.size(20.dp),
                                                tint = colorResource(R.color.melroRioGreenColor),
                                            )
                                        }

                                        ViewOptionRow.FieldVisible.Hidden -> {
                                            Icon(
                                                painter = painterResource(R.drawable.eye_slash),
                                                contentDescription = null,
                                                modifier = Modifier.size(20.dp),
                                                tint = colorResource(R.color.melroRioMutedColor),
                                            )
                                        }
                                    }
                                }

                                // Name Column
                                Row(
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .weight(1f),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(
                                        modifier = Modifier.width(16.dp)
                                    ) {
                                        // An icon id of 0 is taken to mean no icon. The fixed 16dp
                                        // box still reserves the space, so labels line up across
                                        // rows whether or not a row has an icon.
                                        if (row.field.icon != 0) {
                                            Icon(
                                                painter = painterResource(row.field.icon),
                                                contentDescription = null,
                                                modifier = Modifier.size(16.dp),
                                                tint = MaterialTheme.colors.secondary
                                            )
                                        }
                                    }
                                    Text(
                                        modifier = Modifier
                                            .padding(start = 8.dp),
                                        text = row.field.computedLabel,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )

                                    // Takes whatever width is left inside the weighted name
                                    // column, so the label stays at the start.
                                    Spacer(modifier = Modifier.weight(1f))
                                }

                                // Move up
                                Row(
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .clickable {
                                            // onClickRow moves this row one place up.
                                            onClickRow(row)
                                        },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.arrowtriangle_up_square),
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = colorResource(R.color.melroRioGreenColor)
                                    )
                                }

                                // Move down
                                Row(
                                    modifier = Modifier
                                        .padding(8.dp)
                                        .clickable {
                                            // onClickRowInfo moves this row one place down.
                                            onClickRowInfo(row)
                                        },
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        painter = painterResource(R.drawable.arrowtriangle_down_square),
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = colorResource(R.color.melroRioAccentColor)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hands the rows to onSubmit in their current order, each with its position as index.
 */
internal fun goAhead(
    onSubmit: (List<UbiChannelVPref.Companion.FieldProperties>) -> Unit,
    viewOptionRows: MutableState<List<ViewOptionRow>>,
) {
    // An empty row list still calls onSubmit, with an empty list, and nothing here dismisses the
    // caller's panel.
    onSubmit(viewOptionRows.value.mapIndexed { index, row ->
        row.asVPrefFieldProperties().apply { this.index = index }
    })
}

/**
 * One row over the shared row list: the icon cycles the field's visibility, the arrows move the
 * row one place up or down.
 */
@Composable
internal fun BuildRow(viewOptionRows: MutableState<List<ViewOptionRow>>, row: ViewOptionRow) {
    // Moves the row by step places, -1 for up and 1 for down, by swapping within a copy of the
    // list. coerceIn clamps the target, so with 4 rows a step of 1 from index 3 gives 4, which
    // clamps to 3 and produces a self-swap that changes nothing. A row that is not found by
    // equality leaves the list untouched.
    fun moveRow(step: Int) {
        viewOptionRows.value = viewOptionRows.value.toMutableList().apply {
            val rowIndex = indexOf(row)
            if (rowIndex != -1) Collections.swap(this, rowIndex, (rowIndex + step).coerceIn(0, lastIndex))
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.clickable {
                // Applies the same Default, Visible, Hidden cycle as the panel, written into the
                // caller's MutableState so every reader of it recomposes.
                viewOptionRows.value = viewOptionRows.value.map {
                    if (it == row) {
                        it.copy(
                            visible = when (it.visible) {
                                ViewOptionRow.FieldVisible.Default -> ViewOptionRow.FieldVisible.Visible
                                ViewOptionRow.FieldVisible.Visible -> ViewOptionRow.FieldVisible.Hidden
                                ViewOptionRow.FieldVisible.Hidden -> ViewOptionRow.FieldVisible.Default
                            }
                        )
                    } else {
                        it
                    }
                }
            }
        ) {
            row.visible.VisibleIcon()
        }
        // Weight 1f lets the label take the width between the visibility toggle and the arrows,
        // cut off with an ellipsis on a single line.
        Text(
            modifier = Modifier
                .padding(8.dp)
                .weight(1f),
            text = row.field.computedLabel,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Padding comes before size and clickable, so the tap target is the 16dp icon itself
        // rather than the padded area.
        Icon(
            painter = painterResource(R.drawable.arrowtriangle_up_square),
            contentDescription = null,
            modifier = Modifier
                .padding(8.dp)
                .size(16.dp)
                .clickable { moveRow(-1) },
            tint = colorResource(R.color.melroRioGreenColor)
        )
        // Uses the same modifier order as the up arrow, so only the 16dp icon responds, and it
        // moves the row one place down.
        Icon(
            painter = painterResource(R.drawable.arrowtriangle_down_square),
            contentDescription = null,
            modifier = Modifier
                .padding(8.dp)
                .size(16.dp)
                .clickable { moveRow(1) },
            tint = colorResource(R.color.melroRioAccentColor)
        )
    }
}
