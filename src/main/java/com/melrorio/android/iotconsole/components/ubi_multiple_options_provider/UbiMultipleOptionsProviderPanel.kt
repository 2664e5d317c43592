/*
 * Shows a bottom-anchored dialog listing options that the user can toggle, any number at a time,
 * and confirm with OK. The selection lives in file-level state shared by the composables and the
 * top-level functions. The panel seeds it on first composition, BuildOptionRow reads it to draw
 * checkmarks, onClickOption toggles entries, and goAhead passes a de-duplicated copy to onSubmit.
 * The list is mutated in place, so each change also bumps reloadCounter, which the rows use as a
 * key to rebuild.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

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
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Shared by every panel instance in the process. The list object inside is mutated rather than
 * replaced, so this state never signals a change by itself.
 */
private var selected = mutableStateOf(mutableListOf<UbiMultipleOptionsProviderPanelOption>())
/**
 * Incremented after each in-place change to selected. Rows read it as their key, so a new value
 * forces them to recompose and re-check membership.
 */
internal var reloadCounter = mutableStateOf(0)

@Composable
fun UbiMultipleOptionsProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String?,
    options: List<UbiMultipleOptionsProviderPanelOption>,
    initOptions: List<UbiMultipleOptionsProviderPanelOption>,
    allowedEmpty: Boolean,
    onSubmit: (options: List<UbiMultipleOptionsProviderPanelOption>) -> Unit
) {
    // Seeds the selection with the entries of options that equal an entry of initOptions, in
    // options order. These replace whatever selected held from an earlier panel.
    LaunchedEffect(Unit) {
        selected.value.clear()
        selected.value.addAll(
            options.filter(
                predicate = {
                    initOptions.contains(it)
                }
            )
        )
        // The seeding above mutates the list in place, so this bump is what makes the rows redraw
        // with their initial checkmarks.
        reloadCounter.value += 1
    }

    // Starts false and flips to true after first composition, so AnimatedVisibility sees a
    // false-to-true change and plays the enter animation instead of appearing already shown.
    var animateTrigger = remember {
        mutableStateOf(false)
    }

    LaunchedEffect(Unit) {
        launch {
            animateTrigger.value = true
        }
    }

    val lazyListState: LazyListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // The fade-in below adds 500 to this value, so it lasts 800 ms and outlasts the 300 ms slide.
    val enterAnimDuration = 300L
    val enterAnimEasing = FastOutLinearInEasing
    val exitAnimDuration = 300L
    val exitAnimEasing = FastOutLinearInEasing

    // Wraps onClickDismiss in a coroutine on the composition's scope. Only the Dialog's own
    // dismiss requests use this path; the title bar calls onClickDismiss directly.
    val onClickDismissWithAnim: () -> Unit = {
        coroutineScope.async {
            onClickDismiss()
        }
    }

    // Back press always dismisses, outside taps only when dismissOnClickOutside is true. Turning
    // off the platform default width lets the content span the full screen width.
    Dialog(
        onDismissRequest = onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // Reaches the dialog's window through the hosting view so that the window can be pinned to
        // the bottom edge of the screen.
        val dialogWindowProvider = (LocalView.current.parent as DialogWindowProvider)
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)

        // Holds the screen height in dp. The column takes 80% of it, for example (800 *
        // 0.8).toInt() = 640 dp, and Arrangement.Bottom pushes the panel to the lower end of that
        // area.
        val widthDp = LocalConfiguration.current.screenHeightDp
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(
                    (widthDp * 0.8).toInt().dp
                ),
            verticalArrangement = Arrangement.Bottom
        ) {
            AnimatedVisibility(
                visible = animateTrigger.value,
                enter = slideInVertically(
                    initialOffsetY = {
                        it // it should slide in from bottom, because we have Arrangement.Bottom
                    },
                    animationSpec = tween(
                        durationMillis = enterAnimDuration.toInt(),
                        easing = enterAnimEasing
                    )
                ) + fadeIn(
                    animationSpec = tween(
                        durationMillis = enterAnimDuration.toInt() + 500
                    ),
                    initialAlpha = 0.0f
                ),
                exit = slideOutVertically(
                    targetOffsetY = {
                        it // it should slide out to bottom, because we have Arrangement.Bottom
                    },
                    animationSpec = tween(
                        durationMillis = exitAnimDuration.toInt(),
                        easing = exitAnimEasing
                    )
                ) + fadeOut(
                    animationSpec = tween(
                        durationMillis = exitAnimDuration.toInt()
                    ),
                    targetAlpha = 0.0f
                )
            ) {
                Column {
                    TitleBar(
                        title = title ?: "",
                        allowedEmpty = allowedEmpty,
                        onClickDismiss = onClickDismiss,
                        onSubmit = onSubmit
                    )
                    LazyColumn(
                        modifier = Modifier
                            .background(MaterialTheme.colors.background),
                        state = lazyListState
                    ) {
                        // Rows match options by equality. A row shows a checkmark only if selected
                        // holds an equal entry.
                        items(options) {
                            // selection changes are signalled through reloadCounter
                            key(reloadCounter.value) {
                                BuildOptionRow(it)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the coloured header inside a UbiRoundDivider, with the title at the start and an OK button
 * at the end. Tapping the header row dismisses the panel, and OK routes through goAhead.
 */
@Composable
fun TitleBar(title: String, allowedEmpty: Boolean, onClickDismiss: () -> Unit, onSubmit: (options: List<UbiMultipleOptionsProviderPanelOption>) -> Unit) {
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        colorResource(id = R.color.melroRioPrimaryColor)
                    )
                    .padding(horizontal = 8.dp)
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = { onClickDismiss() })
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Limited to one line with an ellipsis, so a long title cannot push the OK button
                // off the row.
                Text(
                    text = title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Takes all the free width so the OK button sits at the end of the row.
                Spacer(Modifier.weight(1f))
                // When the selection is empty and allowedEmpty is false, goAhead does nothing, so
                // the panel stays open with no feedback.
                TextButton(onClick = { goAhead(allowedEmpty = allowedEmpty, onSubmit = onSubmit) }) {
                    Text(text = "OK")
                }
            }
        },
        onClickDismiss = {
            onClickDismiss()
        }
    )
}

/**
 * Draws one option with its label and, if selected, a green checkmark. Tapping anywhere on the row
 * toggles the option through onClickOption.
 */
@Composable
fun BuildOptionRow(option: UbiMultipleOptionsProviderPanelOption) {
    // The vertical padding comes before background and clickable, so the 8 dp above and below sit
    // outside the tappable, tinted area.
    Row(
        modifier = Modifier
            .padding(vertical = 8.dp)
            .background(MaterialTheme.colors.background)
            .clickable(
                enabled = true,
                onClick = {
                    onClickOption(option = option)
                }
            )
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label and the Spacer below both have weight 1f, so the label gets at most half the
        // row width and the checkmark sits at the right.
        Text(text = option.label, modifier = Modifier.weight(1f), color = MaterialTheme.colors.onSurface, maxLines = 1)
        Spacer(modifier = Modifier.weight(1f))

        if (selected.value.contains(option)) {
            Icon(
                painter = painterResource(id = R.drawable.checkmark_circle_fill),
                contentDescription = null,
                modifier = Modifier
                    .size(15.dp),
                tint = colorResource(id = R.color.melroRioGreenColor)
            )
        }
    }
}

/**
 * Sends a de-duplicated copy of the selection, so callers do not get the shared list itself. For
 * example, a selection of [A, B] submits [A, B], while an empty selection submits [] only when
 * allowedEmpty is true.
 */
fun goAhead(allowedEmpty: Boolean, onSubmit: (options: List<UbiMultipleOptionsProviderPanelOption>) -> Unit) {
    if (allowedEmpty || selected.value.isNotEmpty()) {
        onSubmit(selected.value.distinct())
    }
}

/**
 * Toggles membership by equality. With selected = [A], tapping A gives [], and then tapping B
 * gives [B].
 */
fun onClickOption(option: UbiMultipleOptionsProviderPanelOption) {
    if (selected.value.contains(option)) {
        // Removes every equal entry, not just the first one, so a duplicate cannot leave the
        // option still checked.
        selected.value.removeIf { it == option }
    } else {
        selected.value.add(option)
    }
    // Needed because add and remove change the list in place and are not observed. Without this
    // bump, the checkmarks would not update.
    reloadCounter.value += 1
}
