/*
 * Shows a searchable timezone picker as a dialog pinned to the bottom of the screen, and hands the
 * chosen entry back through a callback. The panel keeps four pieces of remembered state. The full
 * list is copied once from UbiAuthService. The filtered list is rebuilt from the full list
 * whenever the search text changes. The current selection starts at the caller's value, and a flag
 * drives the slide-in animation. Rows are drawn by TimezoneRow and report taps back to the panel.
 * The check icon passes the selection holder to goAhead, and outside or back dismissal goes
 * through onClickDismissWithAnim.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.extensions.scaledSize
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Composable
fun UbiTimezonesProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String,
    initTimezone: UbiTimezone?,
    onSubmit: (UbiTimezone?) -> Unit,
) {
    val context = LocalContext.current
    val ctrScope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Starts false so that setting it true in the first effect makes AnimatedVisibility play its
    // enter transition instead of appearing already shown.
    val animateTrigger = remember { mutableStateOf(false) }
    // The holder itself is kept, not just its value, so goAhead can read the selection at the
    // moment the check icon is tapped.
    val selectedTimezoneState = remember { mutableStateOf(initTimezone) }
    var selectedTimezone by selectedTimezoneState
    var filteredTimezones = remember { mutableStateListOf<UbiTimezone>() }
    var timezones = remember { mutableStateListOf<UbiTimezone>() }
    var searchText by remember { mutableStateOf("") }

    // Runs once when the panel enters composition. The index is looked up in filteredTimezones as
    // it stands when this coroutine runs. A null selection, or one not found in that list, gives
    // -1 and skips the scroll.
    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true
            val index = selectedTimezone?.let { filteredTimezones.indexOf(it) } ?: -1
            if (index >= 0) {
                listState.scrollToItem(index)
            }
        }
    }

    // The key is the remembered list object, which never changes, so this copies the service's
    // timezones only once. A null list from the service leaves the panel empty.
    LaunchedEffect(timezones) {
        UbiAuthService.shared().timezones?.forEach {
            timezones.add(it)
        }
    }

    // Also runs on first composition with the empty search text. The list is cleared before
    // refilling so the old matches never stay behind. A label matches by case-insensitive
    // substring, so "ber" keeps "Berlin" but drops "Paris".
    LaunchedEffect(searchText) {
        filteredTimezones.clear()
        if (searchText.isEmpty()) {
            filteredTimezones.addAll(timezones)
        } else {
            val filtered = timezones.filter {
                it.label.contains(searchText, ignoreCase = true)
            }
            filteredTimezones.addAll(filtered)
        }
    }

    // Turning off usePlatformDefaultWidth lets fillMaxWidth below span the whole screen instead of
    // the platform's default dialog width.
    Dialog(
        onDismissRequest = {
            onClickDismissWithAnim(ctrScope, onClickDismiss)
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // The dialog's content view is a child of the dialog window's provider. That cast gives
        // access to the window, which is moved to the bottom so the panel reads as a bottom sheet.
        val window = (LocalView.current.parent as DialogWindowProvider).window
        window.setGravity(Gravity.BOTTOM)

        // Takes 80% of the screen height in dp. For example, 800 dp becomes 640 dp, and toInt
        // drops any fraction.
        val screensHeight = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(screensHeight.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // On enter, the content slides up from one full height below over 300 ms while fading
            // in over 800 ms. On exit, it slides upward by its full height while fading out over
            // 300 ms.
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutLinearInEasing
                    ),
                    initialOffsetY = { fullHeight -> fullHeight }
                ) + fadeIn(animationSpec = tween(300 + 500)),
                exit = slideOutVertically(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutLinearInEasing
                    ),
                    targetOffsetY = { fullHeight -> 0 - fullHeight }
                ) + fadeOut(animationSpec = tween(300))
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Calls the caller's dismiss callback directly, not through
                        // onClickDismissWithAnim.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            modifier = Modifier.clickable { onClickDismiss() }
                        )
                        Text(
                            text = title,
                            color = UbiAppStyle.styleSheet.melroRioTextColor,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f)
                        )
                        // Submits whatever is selected at tap time, which can be null if the panel
                        // opened with no timezone and none was tapped.
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.clickable { goAhead(onSubmit, selectedTimezoneState) }
                        )
                    }
                    OutlinedTextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                    )
                    // The weight lets the list take all height left under the header row and
                    // search field, so it scrolls within the panel.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f)
                    ) {
                        // A row is highlighted when its timezone equals the current selection.
                        // Tapping a row always sets it as the selection, so tapping the selected
                        // row again keeps it selected.
                        items(filteredTimezones) { timezone ->
                            TimezoneRow(timezone, timezone == selectedTimezone) {
                                selectedTimezone = it
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one list row showing the timezone's label above its smaller, muted value, each cut to a
 * single line with an ellipsis. A selected row gets a translucent blue background and a green
 * check icon.
 */
@Composable
fun TimezoneRow(timezone: UbiTimezone, isSelected: Boolean, onSelect: (UbiTimezone) -> Unit) {
    // Because clickable comes before padding in the chain, the whole padded row area responds to
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onSelect(timezone)
            }
            .background(if (isSelected) colorResource(R.color.melroRioBlueColor).copy(alpha = 0.2f) else Color.Transparent)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = timezone.label,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = timezone.value,
                style = TextStyle(
                    fontSize = 11.sp
                ),
                color = colorResource(R.color.melroRioMutedColor),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

        }

        if (isSelected) {
            Icon(
                painter = painterResource(id = R.drawable.checkmark_circle_fill),
                contentDescription = null,
                tint = colorResource(R.color.melroRioGreenColor),
                modifier = Modifier.size(scaledSize())
            )
        }
    }
}

/**
 * Reads the holder's value only when called, so the callback gets the latest selection, not the
 * one captured when the panel was first composed.
 */
internal fun goAhead(onSubmit: (UbiTimezone?) -> Unit, selectedTimezone: MutableState<UbiTimezone?>) {
    onSubmit(selectedTimezone.value)
}

/**
 * Runs the dismiss callback in a coroutine on the panel's scope instead of inline. The Deferred
 * that async returns is not kept.
 */
private fun onClickDismissWithAnim(scope: CoroutineScope, onClickDismiss: () -> Unit) {
    scope.async {
        onClickDismiss()
    }
}
