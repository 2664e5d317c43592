/*
 * Shows a dialog anchored to the bottom of the screen that lists channels, lets the user narrow
 * the list with a search box, pick one or several channels, and hands the picked channels to
 * onSubmit. The main composable owns all the state: the loaded rows, a filtered copy derived from
 * them, the search text, and a snapshot list of selected rows. The row builder reads that selected
 * list to decide highlighting, and the select helper changes it on each tap. The title bar's OK
 * button runs the go-ahead helper, which checks the selection against the mode before calling
 * onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_gateways_provider

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * A panel displayed from the bottom of the screen that lets the user pick channels.
 * In Single mode exactly one channel must be selected before submitting, in Multiple mode any number can be.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun UbiGatewaysProviderPanel(
  mode: UbiGatewaysProviderPanelMode,
  title : String,
  message : String,
  initChannels: List<UbiChannel>,
  filter: (UbiChannel) -> Boolean,
  onSubmit: (channels: MutableList<UbiChannel>) -> Unit,
  okButtonText: String,
  dismissOnClickOutside: Boolean = true,
  onClickDismiss: () -> Unit,
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  val state = rememberLazyListState()
  val channelAnimate = remember {
    mutableStateOf(false)
  }
  // Null means the rows are not set yet. The filter effect copies that null into
  // channelRowsFiltered, which keeps the loading placeholder on screen.
  val channelRows = remember {
    mutableStateOf<List<ChannelRow>?>(null)
  }
  val channelRowsFiltered = remember {
    mutableStateOf<List<ChannelRow>?>(null)
  }
  val searchText = remember {
    mutableStateOf("")
  }
  // A snapshot list, so adding or removing rows recomposes every visible row's highlight. It is
  // shared with the title bar for submitting.
  val selected = remember {
    mutableStateListOf<ChannelRow>()
  }
  // Keyed on Unit, so this runs once while the panel stays in composition. The two child
  // coroutines run side by side, and loading does not wait for the animation trigger.
  // loadChannelRows receives the selected list and the channelRows holder to work on.
  LaunchedEffect(Unit) {
    // init dependent data
    launch {
      animateTriggerEffect(channelAnimate)
    }
    launch {
      loadChannelRows(
        initChannels,
        selected,
        mode,
        context,
        filter,
        channelRows)
    }
  }

  // Re-runs whenever the search text or the loaded rows change, so rows that arrive after the user
  // has typed are filtered at once.
  LaunchedEffect(searchText.value, channelRows.value) {
    val search = searchText.value
    // An empty search passes the rows through unchanged, including null while they are still
    // loading.
    if (search.isEmpty()) {
      channelRowsFiltered.value = channelRows.value
    } else {
      // Matching is a case-insensitive substring test on the name or productId. For example,
      // "GATE" matches the name "Gateway-1". A null productId gives null, and "== true" turns that
      // into no match. If the rows are still null, the safe call leaves the result null.
      channelRowsFiltered.value = channelRows.value?.filter {channelRow->
        channelRow.channel.name.lowercase().contains(search.lowercase()) || channelRow.channel.productId?.lowercase()?.contains(search.lowercase()) == true
      }
    }
  }
  // Calls onClickDismiss inside a coroutine on the remembered scope and discards the returned
  // Deferred. It serves as the dialog's onDismissRequest, so back press, and outside taps when
  // dismissOnClickOutside is true, lead here.
  fun onClickDismissWithAnim() {
    scope.async {
      onClickDismiss()
    }
  }
  // usePlatformDefaultWidth = false lets the panel span the full screen width instead of the
  // platform's default dialog width.
  Dialog(
    onDismissRequest = ::onClickDismissWithAnim,
    properties = DialogProperties(
      dismissOnBackPress = true,
      dismissOnClickOutside = dismissOnClickOutside,
      securePolicy = SecureFlagPolicy.Inherit,
      usePlatformDefaultWidth = false
    )
  ) {
    (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
    // The panel takes 80% of the screen height in dp, truncated. A 731dp screen gives 584.8, which
    // becomes 584.
    val screenHeight = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()
    Column(
      verticalArrangement = Arrangement.Bottom,
      modifier = Modifier
        .fillMaxWidth()
        .background(
          color = MaterialTheme.colors.background,
          shape = RoundedCornerShape(
            topStart = 16.dp,
            topEnd = 16.dp,
          )
        )
        .height(height = screenHeight.dp)
    ) {
      Column(
        modifier = Modifier.fillMaxSize()
      ) {
        // The title bar gets onClickDismiss directly rather than the coroutine wrapper used for
        // onDismissRequest.
        UbiGatewaysProviderPanelTitleBar(
          onClickDismiss = onClickDismiss,
          title = title,
          okButtonText = okButtonText,
          scope = scope,
          selected = selected,
          onSubmit = onSubmit,
          mode = mode,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The message row is left out entirely when message is empty, so there is no blank gap.
        if (message != "") {
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
          ) {
            Text(message)
          }
        }
        UbiTextField(
          text = searchText.value,
          prefixIcon = {
            Icon(
              imageVector = Icons.Default.Search,
              contentDescription = null,
            )
          },
          onValueChange = { searchText.value = it },
          placeholder = context.getString(R.string.Search)
        )
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.SpaceBetween,
          verticalAlignment = Alignment.CenterVertically
        ) {
          // Copied into a local val so the when branches can smart-cast it to a non-null list.
          val channelRowsFilteredValue = channelRowsFiltered.value
          // Null shows the loading placeholder, an empty list (nothing loaded or nothing matched)
          // shows the empty view, and anything else shows the list.
          when (channelRowsFilteredValue) {
            null -> {
              UbiLoadingPlaceHolderView()
            }
            else -> {
              when (channelRowsFilteredValue.isEmpty()) {
                true -> {
                  UbiEmptyDataView()
                }
                false -> {
                  LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = state
                  ) {
                    // Highlighting uses indexOf, so whether a row counts as selected depends on
                    // ChannelRow equality, not on the list position.
                    items(channelRowsFilteredValue) { channelRow ->
                      BuildChannelRow(
                        channelRow = channelRow,
                        selected.indexOf(channelRow) != -1
                      ) {
                        // Taps only change the shared selected list. The highlight follows through
                        // recomposition.
                        UbiGatewaysProviderPanelSelect(selected, mode, it)
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}

@Composable
private fun UbiGatewaysProviderPanelTitleBar(
  onClickDismiss: () -> Unit,
  title: String,
  okButtonText: String,
  scope: CoroutineScope,
  selected: SnapshotStateList<ChannelRow>,
  onSubmit: (channels: MutableList<UbiChannel>) -> Unit,
  mode: UbiGatewaysProviderPanelMode,
) {
  UbiRoundDivider(
      mode = UbiRoundDividerMode.WithTitle,
      title = {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.melroRioPrimaryColor))
            .padding(horizontal = 8.dp)
            .pointerInput(Unit) {
              // Drag gestures on the title row go to detectDismissDrag with the raw dismiss
              // callback.
              detectDismissDrag(onClickDismiss)
            },
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text(
            text = title,
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
          Spacer(modifier = Modifier.weight(1F))
          TextButton(
            onClick = {
              scope.launch {
                // Runs the submit check in the composition scope. When the selection is invalid,
                // nothing happens and the panel stays open.
                UbiGatewaysProviderPanelGoAhead(
                  selected,
                  onSubmit,
                  mode
                )
              }
            }
          ) {
            OkButtonLabel(okButtonText)
          }
        }
      },
      onClickDismiss = { onClickDismiss() }
    )
}

// Single mode needs exactly one selected row, Multiple mode accepts any selection
private fun UbiGatewaysProviderPanelValid(
  mode: UbiGatewaysProviderPanelMode,
  selected: SnapshotStateList<ChannelRow>,
): Boolean {
  // && binds tighter than ||, so this reads as (Single and exactly one) or Multiple. Multiple
  // therefore passes even with zero selected and submits an empty list.
  return mode == UbiGatewaysProviderPanelMode.Single && selected.size == 1
    || mode == UbiGatewaysProviderPanelMode.Multiple
}

internal fun UbiGatewaysProviderPanelGoAhead(
  selected: SnapshotStateList<ChannelRow>,
  onSubmit: (channels: MutableList<UbiChannel>) -> Unit,
  mode: UbiGatewaysProviderPanelMode,
) {
  if (UbiGatewaysProviderPanelValid(mode, selected)) {
    // Builds a fresh list in selection order, so in Multiple mode onSubmit sees channels in the
    // order they were tapped.
    val channels = mutableListOf<UbiChannel>()
    for (channelRow in selected) {
      channels.add(channelRow.channel)
    }
    onSubmit(channels)
  }
}

// Single mode replaces any current selection with the tapped row; Multiple mode toggles it.
internal fun UbiGatewaysProviderPanelSelect(
  selected: SnapshotStateList<ChannelRow>,
  mode: UbiGatewaysProviderPanelMode,
  clickedRow: ChannelRow,
) {
  // Clearing before adding keeps Single mode at exactly one row, which always passes the validity
  // check. Tapping the already selected row keeps it selected.
  if (mode == UbiGatewaysProviderPanelMode.Single) {
    selected.clear()
    selected.add(clickedRow)
  } else {
    if (selected.indexOf(clickedRow) != -1) {
      // removeAll drops every entry equal to the tapped row, so a second tap deselects it even if
      // equal rows appear more than once.
      selected.removeAll { itemRow -> itemRow == clickedRow }
    } else {
      selected.add(clickedRow)
    }
  }
}

@Composable
fun BuildChannelRow(
  channelRow: ChannelRow,
  isSelected: Boolean,
  onClickChannelRow: (ChannelRow) -> Unit,
) {
  // Selected rows get the blue colour at 20% alpha, and others stay transparent.
  val color = if(isSelected) colorResource(R.color.melroRioBlueColor).copy(alpha = 0.2F) else Color.Transparent
  // clickable and background come before padding, so the whole row, including its 16dp padding, is
  // tappable and tinted.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable {
        onClickChannelRow(channelRow)
      }
      .background(color)
      .padding(16.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Weight 1 makes the label take the remaining width, pushing the checkmark to the end of the
    // row.
    Text(
      text = channelRow.channel.computedLabel,
      modifier = Modifier
        .weight(1F)
    )
    // The checkmark appears only for selected rows, alongside the background tint.
    if (isSelected) {
      Icon(
        painter = painterResource(id = R.drawable.checkmark_circle_fill),
        contentDescription = null,
        modifier = Modifier
          .size(15.dp),
        tint = colorResource(R.color.melroRioGreenColor),
      )
    }
  }
}
