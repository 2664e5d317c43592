/*
 * Shows a list of options in a dialog pinned to the bottom of the screen, on a sheet that slides
 * and fades in when it first appears. On first composition a LaunchedEffect flips the remembered
 * animTrigger to true, which starts AnimatedVisibility's enter transition. Each option row sends
 * its option to onSubmit through onClickOption. The panel does not close itself after a selection;
 * it closes through back press, an outside tap if allowed, a downward drag on the title bar, or
 * UbiRoundDivider's dismiss callback, each of which ends in onClickDismiss.
 */
package com.melrorio.android.iotconsole.components.ubi_options_provider

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * A null title switches the header to UbiRoundDivider's WithoutTitle mode, and an empty options
 * list shows UbiEmptyDataView instead of the list. onSubmit takes a nullable option, but the rows
 * here always pass a non-null one.
 */
@Composable
fun UbiOptionsProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String?,
    options: List<UbiOptionsProviderPanelOption>,
    onSubmit: (UbiOptionsProviderPanelOption?) -> Unit
) {
    // ----------------------------------------------------------
    val animTrigger = remember { mutableStateOf(false) }

    // animTrigger starts false and becomes true only after the first composition, so
    // AnimatedVisibility sees a change from hidden to visible and plays its enter transition. If
    // it started true, the sheet would appear with no animation. LaunchedEffect(Unit) runs once
    // each time the panel enters composition.
    LaunchedEffect(Unit) {
        launch {
            // Update on Composition init
            animTrigger.value = true
        }
    }

    // ----------------------------------------------------------
    // list
    // ----------------------------------------------------------
    val lazyListState = rememberLazyListState()

    // ----------------------------------------------------------
    val scope = rememberCoroutineScope()
    // Both slides last 300 ms with no delay. The fades last 800 ms in and 300 ms out, so the
    // fade-in keeps going after the slide has finished.
    val slideInAnimSpec = tween<IntOffset>(300, 0, FastOutLinearInEasing)
    val slideOutAnimSpec = tween<IntOffset>(300, 0, FastOutLinearInEasing)

    // usePlatformDefaultWidth = false lets the content span the full screen width. Back press
    // always dismisses, while an outside tap follows the caller's dismissOnClickOutside flag.
    Dialog(
        onDismissRequest = {
            onClickDismissWithAnim(scope) { onClickDismiss() }
        },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {
        // The dialog content view's parent is cast to DialogWindowProvider to reach the dialog
        // window and set its gravity to the bottom edge. This runs again on every recomposition of
        // the dialog content.
        val view = LocalView.current;
        (view.parent as DialogWindowProvider).window.setGravity(
            Gravity.BOTTOM
        )

        // ------------------------------------------------
        // body
        // ------------------------------------------------
        val screenHeight = LocalConfiguration.current.screenHeightDp
        // The sheet area is 80% of the screen height in dp, and toInt truncates it. For example,
        // 800 dp gives 640, and 731 dp gives 584 because 584.8 is truncated.
        val boxHeight: Int = (screenHeight * 0.8).toInt()

        // Arrangement.Bottom keeps the sheet against the lower edge of the 80% area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(boxHeight.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // The `{ it }` offset equals the content's full height, so on enter the sheet rises
            // from just below its final place, and on exit it moves down by the same amount.
            AnimatedVisibility(
                visible = animTrigger.value,
                enter = slideInVertically(
                    animationSpec = slideInAnimSpec
                ) { it } + fadeIn(tween(300 + 500)),
                exit = slideOutVertically(
                    animationSpec = slideOutAnimSpec
                ) { it } + fadeOut(tween(300)),
            ) {
                // Only the top corners are rounded, because the bottom edge sits on the screen
                // edge.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            MaterialTheme.colors.background,
                            shape = RoundedCornerShape(
                                topStart = 16.dp, topEnd = 16.dp,
                                bottomStart = 0.dp, bottomEnd = 0.dp
                            )
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // ------------------------------------------------
                    // title bar
                    // ------------------------------------------------
                    if (title != null) {
                        // Title Bar
                        TitleBar(title, onClickDismiss)
                    } else {
                        // Title Bar, rounded rect view
                        UbiRoundDivider(
                            mode = UbiRoundDividerMode.WithoutTitle,
                            title = null,
                            onClickDismiss = {
                                onClickDismiss()
                            }
                        )
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    // ------------------------------------------------
                    // list
                    // ------------------------------------------------
                    if (options.isNotEmpty()) {
                        // LazyColumn composes only the rows in view. Its lazyListState is
                        // remembered at the panel level, so the scroll position survives
                        // recompositions of the dialog.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = lazyListState
                        ) {
                            // Rows are addressed by index from 0 until options.size and have no
                            // keys, so each item is identified by its position.
                            items(count = options.size) {
                                BuildOptionRow(options[it], onSubmit)
                            }
                        }
                    } else {
                        // Empty Data View
                        UbiEmptyDataView()
                    }
                }
            }
        }
    }
}

// ----------------------------------------------------------
// @Function
// Animation group
// ----------------------------------------------------------
private fun onClickDismissWithAnim(
    scope: CoroutineScope,
    onClickDismiss: () -> Unit
) {
    // onClickDismiss runs in a new coroutine on the given scope instead of directly inside
    // onDismissRequest. The Deferred is ignored. If the scope is cancelled before the coroutine
    // runs, the callback does not fire.
    scope.async {
        onClickDismiss()
    }
}

// ----------------------------------------------------------
// 设置顶部TitleBar
// ----------------------------------------------------------
@Composable
fun TitleBar(title: String, onClickDismiss: () -> Unit) {
    // WithTitle mode puts the coloured title row in the divider's title slot. The same
    // onClickDismiss serves both the divider and the drag gesture.
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(id = R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // The first downward drag event of a swipe calls onClickDismiss, once per
                        // swipe. Upward drags are ignored.
                        var dismissed = false
                        // onDragStart clears the flag at the start of each gesture. A positive
                        // dragAmount means downward movement in pixels, so a swipe of +3 then +5
                        // calls onClickDismiss once, on the +3 step.
                        detectVerticalDragGestures(onDragStart = { dismissed = false }) { _, dragAmount ->
                            if (dragAmount > 0 && !dismissed) {
                                dismissed = true
                                onClickDismiss()
                            }
                        }
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // A long title stays on one line and ends in an ellipsis.
                Text(
                    text = title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        },
        onClickDismiss = { onClickDismiss() }
    )
}

// ----------------------------------------------------------
// 设置行
// ----------------------------------------------------------
@Composable
fun BuildOptionRow(
    option: UbiOptionsProviderPanelOption,
    onSubmit: (UbiOptionsProviderPanelOption?) -> Unit
) {
    // The theme colour is read once per composition of the row and applied to the label.
    val textColor = MaterialTheme.colors.onSurface
    val transparentBackground = Color.Transparent

    // TextButton handles the click and ripple, and the transparent background leaves the sheet's
    // colour visible behind each row.
    TextButton(
        onClick = {
            onClickOption(option, onSubmit)
        },
        modifier = Modifier
            .background(transparentBackground)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all the row width left over. With maxLines 1 and no
            // overflow setting, extra text is clipped rather than ending in an ellipsis.
            Text(
                text = option.label,
                modifier = Modifier.weight(1f),
                color = textColor,
                maxLines = 1
            )
        }
    }
}

// ----------------------------------------------------------
// 选中后的交互
// ----------------------------------------------------------
fun onClickOption(
    option: UbiOptionsProviderPanelOption,
    onSubmit: (UbiOptionsProviderPanelOption?) -> Unit
) {
    // Passes the tapped option unchanged, so on this path onSubmit never receives null.
    onSubmit(option)
}
