/*
 * Shows a dialog anchored to the bottom of the screen where the user searches a list of channel
 * sensors, picks one and submits it. UbiSensorsProviderPanel holds all the state: the search text,
 * the filtered rows rebuilt from channelSensors, and the selected sensor, which starts as
 * initChannelSensor. BuildSensorRow draws each row and reports taps back to the panel, which
 * updates the selection. The check icon passes the current selection to onSubmit through goAhead.
 */
package com.melrorio.android.iotconsole.components.ubi_sensors_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.UbiChannelSensor
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The panel never removes itself: it only calls onClickDismiss or onSubmit, so the caller must
 * take it out of composition. dismissOnClickOutside controls only outside taps, and a back press
 * always requests dismissal.
 */
@Composable
fun UbiSensorsProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: ()->Unit,
    title: String,
    initChannelSensor: UbiChannelSensor?,
    channelSensors: List<UbiChannelSensor>,
    onSubmit: (UbiChannelSensor?)->Unit
) {

    val context = LocalContext.current
    //Animation
    val animateTrigger = remember { mutableStateOf(false) }
    val searchText = remember {
        mutableStateOf("")
    }
    // Runs once when the panel enters composition. Setting the trigger from false to true after
    // the first frame makes AnimatedVisibility play enterAnimation instead of showing the content
    // already visible.
    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true
        }
    }
    // Rows shown by the LazyColumn. This is a snapshot list, so the clear and addAll calls below
    // cause recomposition.
    val filterSensors = remember { mutableStateListOf<SensorRow>() }
    // Kept apart from filterSensors so the choice survives while filtering hides the chosen row.
    // It stays null if initChannelSensor is null and nothing is tapped, and then onSubmit receives
    // null.
    val selected = remember { mutableStateOf(initChannelSensor) }

    // Restarts whenever the search text or the input list changes, and rebuilds the rows from
    // scratch. Matching is a case-insensitive substring test on the localized label or the
    // sensorKey. For example, typing "Temp" becomes "temp", which keeps a sensor labelled "Room
    // temperature" or keyed "temp_1".
    LaunchedEffect(searchText.value, channelSensors) {
        filterSensors.clear()
        if (searchText.value.isEmpty()) {
            filterSensors.addAll(channelSensors.map { SensorRow(sensor = it) })
        } else {
            val keyword = searchText.value.lowercase()
            filterSensors.addAll(
                channelSensors.map { SensorRow(sensor = it) }
                    .filter {
                        it.sensor.profile.label(context).lowercase().contains(keyword) ||
                                it.sensor.profile.sensorKey.lowercase().contains(keyword)
                    }
            )
        }
    }
    val coroutineScope = rememberCoroutineScope()
    val exitDuration = 300L
    val enterDuration = 300L
    // The content slides down from one full height above (offset -height to 0) over 300 ms. The
    // fade lasts 300 + 500 = 800 ms, so the content keeps brightening after the slide ends.
    val enterAnimation = slideInVertically(
        animationSpec = tween(
            durationMillis = enterDuration.toInt(),
            easing = FastOutLinearInEasing
        ),
        initialOffsetY = { -it }
    ) + fadeIn(tween(enterDuration.toInt() + 500))
    // Slides up by its own height and fades out over 300 ms when animateTrigger turns false.
    val exitAnimation = slideOutVertically(
        animationSpec = tween(
            durationMillis = exitDuration.toInt(),
            easing = FastOutLinearInEasing
        ),
        targetOffsetY = { -it }
    ) + fadeOut(
        tween(
            exitDuration.toInt()
        )
    )

    // Passed to the Dialog as its dismiss request handler. It calls onClickDismiss from a
    // coroutine in the panel's composition scope.
    fun onClickDismissWithAnim() {
        coroutineScope.async {
            onClickDismiss()
        }
    }

    val flags = SecureFlagPolicy.Inherit
    Dialog(
        onDismissRequest = ::onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = flags,
            usePlatformDefaultWidth = false
        )
    ) {
        // The host view of the Dialog content sits inside the dialog window. Reaching that window
        // lets the panel pin it to the bottom edge, and with usePlatformDefaultWidth = false this
        // gives a full-width bottom sheet.
        val parentView = LocalView.current.parent as DialogWindowProvider
        parentView.window.apply {
            setGravity(Gravity.BOTTOM)
        }

        // 80% of the screen height in dp, truncated: an 800 dp screen gives 640 dp, and a 731 dp
        // screen gives 584 dp.
        val scaledHeight = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()

        // Arrangement.Bottom keeps the animated content against the lower edge of the fixed-height
        // sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(scaledHeight.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            AnimatedVisibility(
                enter = enterAnimation,
                exit = exitAnimation,
                visible = animateTrigger.value,
            ) {
                Column(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Calls onClickDismiss directly, with the same outcome as a back press.
                        Icon(
                            modifier = Modifier.clickable { onClickDismiss() },
                            imageVector = Icons.Default.Close,
                            contentDescription = null
                        )
                        Text(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 16.dp),
                            text = title
                        )
                        // Submits whatever is selected, even if that sensor is filtered out of
                        // view or is null.
                        Icon(
                            modifier = Modifier.clickable { goAhead(onSubmit, selected) },
                            imageVector = Icons.Default.Check,
                            contentDescription = null
                        )
                    }
                    OutlinedTextField(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        value = searchText.value,
                        onValueChange = { searchText.value = it },
                        singleLine = true
                    )
                    // weight(1f) gives the list the height left after the header and the search
                    // field, so it scrolls inside the sheet.
                    LazyColumn(Modifier.weight(1f)) {
                        // A row is marked by equality with the selected sensor, so marking depends
                        // on how UbiChannelSensor defines equals. Tapping another row replaces the
                        // selection, and no tap clears it.
                        items(filterSensors) { row ->
                            BuildSensorRow(
                                context = context,
                                row = row,
                                selected = row.sensor == selected.value,
                                onSelect = { selected.value = it }
                            )
                        }
                    }
                }
            }
        }
    }

}

/**
 * Draws one sensor: the label fills the row, and a small green check appears only when the row is
 * selected. The whole row, padding included, responds to taps because clickable comes before
 * padding.
 */
@Composable
internal fun BuildSensorRow(
    context: Context,
    row: SensorRow,
    selected: Boolean,
    onSelect: (UbiChannelSensor)->Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable {
                onSelect.invoke(row.sensor)
            }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier.weight(1f),
            text = row.sensor.profile.label(context)
        )
        if ( selected ) {
            Icon(
                modifier = Modifier.size(15.dp),
                painter = painterResource(id = R.drawable.checkmark_circle_fill),
                contentDescription = null,
                tint = colorResource(id = R.color.melroRioGreenColor)
            )
        }
    }
}

/**
 * Reads the selection when the check icon is tapped, not at composition, and forwards it to the
 * submit callback.
 */
internal fun goAhead(onSubmit: (UbiChannelSensor?) -> Unit, selected: MutableState<UbiChannelSensor?>) {
    onSubmit.invoke(selected.value)
}
