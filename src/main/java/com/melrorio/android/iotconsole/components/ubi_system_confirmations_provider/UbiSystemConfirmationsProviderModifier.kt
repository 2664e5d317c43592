/*
 * Renders a bottom-anchored confirmation sheet driven by a UbiSystemConfirmationsProviderState.
 * The isPresented flow decides whether the dialog exists, and the title and options flows feed a
 * lazy list. Cancellation is reported by emitting Result.Cancel into the state's result flow. Back
 * presses and outside taps go through onClickDismissWithAnim, while the Cancel row hands its click
 * to UbiSystemConfirmationsCancelAction. The list area is capped at 80% of the screen height, and
 * the Cancel row is drawn over the bottom of that area.
 */
package com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

@Composable
internal fun UbiSystemConfirmationsProvider(
    providerState: UbiSystemConfirmationsProviderState
) {
    // The first composition uses the initial false, so the dialog is not composed on that frame
    // even if the flow already holds true.
    val isPresented by providerState.isPresented.collectAsState(
        initial = false,
    )
    // Launches in the given scope so that the suspending emit can run from the non-suspending
    // onDismissRequest callback. It sets animateTrigger to false before emitting Cancel, and the
    // returned Deferred is not kept.
    fun onClickDismissWithAnim(
        scope: CoroutineScope,
        providerState: UbiSystemConfirmationsProviderState,
        animateTrigger: MutableState<Boolean>,
    ) {
        scope.async {
            fun animCloseDialog(
                animateTrigger: MutableState<Boolean>
            ) {
                animateTrigger.value = false
            }

            animCloseDialog(animateTrigger)
            // emit is a suspending call, which is why this step sits inside the coroutine rather
            // than in the callback itself.
            providerState.result.emit(UbiSystemConfirmationsProviderState.Result.Cancel)
        }
    }
    // These are read as State objects and passed whole to the lazy content, so that code reads the
    // current title and options when it runs instead of values captured here.
    val sheetTitle = providerState.title.collectAsState()
    val sheetOptions = providerState.options.collectAsState()
    val context = LocalContext.current
    // Converts pixels to dp once and remembers the result. For example, 2400 px at density 3.0
    // gives 800 dp, so the list box below is capped at 640 dp. The value is not recomputed if the
    // display changes later.
    val screenHeightDp =
        remember { context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density }
    if (isPresented) {
        // Created inside the if block, so each time isPresented turns true the trigger starts
        // again at false.
        val animateTrigger = remember {
            mutableStateOf(false)
        }
        // Keyed on Unit, so this runs once per showing and flips the trigger to true after the
        // first composition. The dismiss path sets it back to false.
        LaunchedEffect(Unit) { launch { animateTrigger.value = true } }
        val coroutineScope = rememberCoroutineScope()
        // The positional properties are dismissOnBackPress and dismissOnClickOutside, both true,
        // so either gesture calls onDismissRequest. Turning off the platform default width lets
        // the content fill the screen width.
        Dialog(
            onDismissRequest = {
                onClickDismissWithAnim(
                    coroutineScope,
                    providerState,
                    animateTrigger,
                )
            },
            DialogProperties(
                true,
                true,
                SecureFlagPolicy.Inherit,
                usePlatformDefaultWidth = false
            ),
        ) {
            // Inside a Dialog, LocalView is the dialog's content view, and its parent provides the
            // Window. The cast throws if that parent is not a DialogWindowProvider.
            val view = LocalView.current
            // Anchor the dialog window to the bottom of the screen
            (view.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
            Column(
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .background(
                        color =
                            MaterialTheme.colors.secondary.copy(alpha = 0.5f),
                        shape = RoundedCornerShape(16.dp)
                    )
            ) {
                // The Box stacks its two children: the scrolling list fills it, and the Cancel
                // column is aligned to its bottom edge on top of the list.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = (screenHeightDp * .8f).dp)
                ) {
                    // Bottom padding leaves room for the cancel row drawn over it
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 80.dp)
                            .background(
                                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                                shape = RoundedCornerShape(16.dp)
                            )
                    ) {
                        // The content lambda is built by UbiSystemConfirmationsLazyContent from
                        // the two State objects, the shared coroutine scope and the provider
                        // state.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth(),
                            content = UbiSystemConfirmationsLazyContent(
                                sheetTitle,
                                sheetOptions,
                                coroutineScope,
                                providerState
                            )
                        )
                    }
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(
                                color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                                shape = RoundedCornerShape(16.dp)
                            )
                    ) {
                        // The click shows no visual indication, and the remembered interaction
                        // source keeps the same instance across recompositions.
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier
                                .padding(horizontal = 12.dp, vertical = 16.dp)
                                .fillMaxWidth()
                                .background(
                                    color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor
                                )
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = UbiSystemConfirmationsCancelAction(
                                        coroutineScope,
                                        providerState,
                                    )
                                )
                        ) {
                            // The label comes from string resources and the colour from a colour
                            // resource, so both follow the app's resource configuration rather
                            // than the Material theme.
                            Text(
                                text = stringResource(id = R.string.Cancel),
                                color = colorResource(
                                    id = R.color.melroRioPrimaryColor
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
