/*
 * Shows a bottom-anchored dialog that lists the languages held by the shared auth service, lets
 * the user pick one and returns the pick through onSubmit. UbiLanguagesProviderPanel keeps the
 * selection, the full list and the displayed list in remembered Compose state. Three
 * LaunchedEffects fill the list, rebuild the displayed copy and start the slide-in animation. Each
 * LanguageRow only reports a tap through onSelect, and the panel's state change redraws the
 * highlight on the rows. Nothing is submitted until OK is pressed; Cancel, back press or an
 * allowed outside tap go to onClickDismiss instead.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.TweenSpec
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiLanguage
import com.melrorio.android.iotconsole.extensions.scaledSize
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * The selection starts at initLanguage and stays local to this panel until OK passes it to
 * onSubmit. It can still be null then, if initLanguage was null and no row was tapped.
 */
@Composable
fun UbiLanguagesProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    title: String,
    initLanguage: UbiLanguage?,
    onSubmit: (UbiLanguage?) -> Unit
) {

    val scrollState = rememberLazyListState()

    // Starts false so AnimatedVisibility has a hidden state to animate from; setting it to true in
    // the first effect plays the enter transition.
    var panelIsAnimating by remember { mutableStateOf(false) }

    var currentLanguageValue by remember { mutableStateOf(initLanguage) }

    // The LazyColumn renders only filteredLanguages, while languages holds the full set loaded
    // from the service.
    val filteredLanguages: SnapshotStateList<UbiLanguage> = remember { mutableStateListOf() }
    val languages: SnapshotStateList<UbiLanguage> = remember { mutableStateListOf() }

    var searchText by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once when the panel enters composition. It scrolls only if the
    // current selection is already in filteredLanguages; otherwise indexOfFirst gives -1 and the
    // list stays at the top.
    LaunchedEffect(Unit) {
        launch {
            panelIsAnimating = true
            val index: Int = filteredLanguages.indexOfFirst { it == currentLanguageValue }
            if (index > -1) {
                scrollState.scrollToItem(index)
            }
        }
    }

    // The key is the remembered list itself, which keeps the same identity across recompositions,
    // so the service's languages are appended once each time the panel enters composition.
    LaunchedEffect(languages) {
        UbiAuthService.shared().languages.forEach { languages.add(it) }
    }

    // Re-runs whenever searchText changes and replaces the displayed list with a full copy of
    // languages, in the same order.
    LaunchedEffect(searchText) {
        filteredLanguages.clear()
        filteredLanguages.addAll(languages)
    }

    val scope: CoroutineScope = rememberCoroutineScope()

    // Durations are in milliseconds. The enter fade uses 300 + 500 = 800 ms, so the content is
    // still fading in after the 300 ms slide ends.
    val animDuration: Int = 300
    val enterAnimationSpec: TweenSpec<IntOffset> = tween(animDuration, easing = FastOutLinearInEasing)
    val exitAnimationSpec: TweenSpec<IntOffset> = tween(animDuration, easing = FastOutLinearInEasing)

    // Used for back press and, when dismissOnClickOutside allows it, outside taps. It runs
    // onClickDismiss in a coroutine of the panel's scope rather than calling it directly as the
    // Cancel button does.
    val onClickDismissWithAnim: () -> Unit = { scope.async { onClickDismiss() } }

    // Hands the currently selected language to the caller
    fun goAhead() {
        onSubmit(currentLanguageValue)
    }

    Dialog(
        onDismissRequest = onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {

        // Inside a Compose Dialog, the content view's parent provides the dialog window. The cast
        // throws if the view is hosted anywhere else.
        val dialogWindowProvider: DialogWindowProvider = LocalView.current.parent as DialogWindowProvider

        // Anchor the dialog window to the bottom of the screen
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)

        val screenHeightDp: Int = LocalConfiguration.current.screenHeightDp

        // The panel takes a fixed 80% of the screen height, and toInt truncates the result; for
        // example, an 800 dp screen gives 640 dp.
        val minHeightDp: Int = (0.8 * screenHeightDp).toInt()

        // Only the top corners are rounded, so the panel reads as a sheet attached to the bottom
        // edge. Arrangement.Bottom keeps the content at the bottom while it animates.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(16.dp, 16.dp)
                )
                .height(minHeightDp.dp),
            verticalArrangement = Arrangement.Bottom
        ) {

            // initialOffsetY and targetOffsetY return the content's full height, so it slides up
            // from just below its resting place and back down on exit.
            AnimatedVisibility(
                visible = panelIsAnimating,
                enter = slideInVertically(
                    animationSpec = enterAnimationSpec,
                    initialOffsetY = { it * 1 }
                ) + fadeIn(
                    tween(
                        animDuration + 500
                    )
                ),
                exit = slideOutVertically(
                    animationSpec = exitAnimationSpec,
                    targetOffsetY = { it * 1 }
                ) + fadeOut(tween(animDuration))
            ) {

                Column {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Cancel closes without submitting, so any row tapped since the panel
                        // opened is discarded.
                        TextButton(onClick = onClickDismiss) {
                            Text(text = stringResource(android.R.string.cancel))
                        }
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f),
                            color = UbiAppStyle.styleSheet.melroRioTextColor,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        TextButton(onClick = { goAhead() }) {
                            Text(text = stringResource(android.R.string.ok))
                        }
                    }

                    LazyColumn(state = scrollState) {
                        // Rows are matched to the selection with ==, so highlighting depends on
                        // UbiLanguage equality. Tapping a row only updates currentLanguageValue,
                        // which recomposes the visible rows.
                        items(filteredLanguages) { item ->
                            LanguageRow(
                                language = item,
                                isSelected = item == currentLanguageValue,
                                onSelect = { currentLanguageValue = it }
                            )
                        }
                    }
                }

            }
        }
    }
}

/**
 * Stateless row: the caller decides which row is selected, and a tap only reports this row's
 * language.
 */
@Composable
fun LanguageRow(
    language: UbiLanguage,
    isSelected: Boolean,
    onSelect: (UbiLanguage) -> Unit
) {
    // clickable comes before padding in the chain, so the whole row, including its 16 dp inset,
    // reacts to taps. A selected row gets a blue tint at 20% alpha.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(language) }
            .background(if (isSelected) colorResource(R.color.melroRioBlueColor).copy(alpha = 0.2f) else Color.Transparent)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = language.label,
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // The green checkmark appears only on the selected row. It is sized through scaledSize()
        // and has no content description.
        if (isSelected) {
            Icon(
                painterResource(R.drawable.checkmark_circle_fill),
                contentDescription = null,
                Modifier.size(scaledSize()),
                colorResource(R.color.melroRioGreenColor)
            )
        }
    }

}
