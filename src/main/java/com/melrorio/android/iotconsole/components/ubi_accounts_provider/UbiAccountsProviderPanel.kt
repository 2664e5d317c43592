/*
 * Shows a bottom-anchored dialog where the user types a search term, sees matching accounts and
 * picks one. UbiAccountsProviderPanel owns the search text and the list of AccountRow entries.
 * Each change of the text restarts a search effect that refills the list, and tapping a row built
 * by BuildRow hands its account to onSubmit. TitleBar draws the header, and a tap on it goes to
 * onClickDismiss, as does a back press or an outside tap when dismissOnClickOutside is true.
 */
package com.melrorio.android.iotconsole.components.ubi_accounts_provider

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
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
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.searchAccount
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UbiAccountsProviderPanel(dismissOnClickOutside: Boolean = true, onClickDismiss: () -> Unit, title: String, onSubmit: (UbiAccount) -> Unit) {
    val context = LocalContext.current
    // Starts false and is set to true by the effect below after the first composition, so
    // AnimatedVisibility sees hidden change to visible and plays the enter transition instead of
    // showing the content at once.
    val animateTrigger = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        launch { animateTrigger.value = true }
    }
    // A snapshot-state list, so the LazyColumn recomposes whenever the search effect clears or
    // appends rows.
    val accountRows = remember {  mutableStateListOf<AccountRow>() }
    var searchText by remember {  mutableStateOf("") }
    // Keyed on searchText, so each keystroke cancels the running effect and starts a new one, and
    // only the latest term's results are added. The list is cleared first, so an empty term or a
    // search that throws leaves no rows.
    LaunchedEffect(searchText) {
        accountRows.clear()
        if (searchText.isEmpty()) {
            return@LaunchedEffect
        }
        // The signed-in account from UbiAuthService is dropped from the results. For example, if
        // the search returns three accounts and one has the current userId, two rows are shown.
        try {
            withContext(Dispatchers.IO) {
                // The search request runs on the IO dispatcher, off the main thread; the rows are
                // added back on the effect's own context.
                UbiAccount.searchAccount(context, searchText)
            }.filter { it.userId != UbiAuthService.shared().currentAccount.value?.userId }.forEach { accountRows.add(AccountRow(it)) }
        } catch (_: Exception) {
        }
    }
    val coroutineScope = rememberCoroutineScope()
    // Runs onClickDismiss in a coroutine of the remembered scope and evaluates to Unit, which
    // gives the () -> Unit shape that onDismissRequest expects.
    val onClickDismissWithAnim = {
        coroutineScope.async { onClickDismiss() }
        Unit
    }
    // usePlatformDefaultWidth = false lets the panel span the full screen width. A back press
    // always dismisses, and an outside tap dismisses only when dismissOnClickOutside is true.
    Dialog(onDismissRequest = onClickDismissWithAnim, properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = dismissOnClickOutside, securePolicy = SecureFlagPolicy.Inherit, usePlatformDefaultWidth = false)) {
        // Anchor the dialog window to the bottom of the screen
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
        // Slides in from one full content height below over 300 ms while fading in over 800 ms, so
        // the fade finishes after the slide.
        val enterTransition = slideInVertically(
            tween(durationMillis = 300, easing = FastOutLinearInEasing),
            initialOffsetY = { it }
        ) + fadeIn(tween(300 + 500))
        // Mirrors the enter motion: slides down by the full content height with a 300 ms fade.
        val exitTransition =
            slideOutVertically(
                tween(durationMillis = 300, easing = FastOutLinearInEasing),
                targetOffsetY = { it }
            ) + fadeOut(tween(300))
        // Height is 80% of the screen height in dp, truncated by toInt, so a 731 dp screen gives
        // 584 dp. Arrangement.Bottom keeps shorter content against the lower edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomEnd = 0.dp,
                        bottomStart = 0.dp
                    )
                )
                .height((LocalConfiguration.current.screenHeightDp * 0.8).toInt().dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            AnimatedVisibility(visible = animateTrigger.value, enter = enterTransition, exit = exitTransition) {
                Column {
                    // Tapping the title bar calls onClickDismiss directly, not through the
                    // coroutine wrapper used for onDismissRequest.
                    TitleBar(title, onClickDismiss)
                    TextField(
                        value = searchText,
                        onValueChange = { searchText = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                    LazyColumn {
                        // Each row passes the account it wraps to onSubmit.
                        items(accountRows) { row ->
                            BuildRow(row) { onSubmit(it.account) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun TitleBar(title: String, onClickDismiss: () -> Unit) {
    // onClickDismiss goes to UbiRoundDivider as well as to the tap handler on the row.
    UbiRoundDivider(UbiRoundDividerMode.WithTitle, {
        Row(modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.melroRioPrimaryColor))
            .padding(8.dp)
            .pointerInput(Unit) {
                // Any tap on the title row, not only on the text, calls onClickDismiss.
                detectTapGestures(onTap = {
                    onClickDismiss()
                })
            }) {
            // Long titles stay on one line and end in an ellipsis.
            Text(
                text = title,
                color = MaterialTheme.colors.primaryVariant,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }, onClickDismiss)
}

@Composable
fun BuildRow(ubiAccount: AccountRow, onSelect: (AccountRow) -> Unit) {
    // clickable comes before padding, so the touch target includes the 16 dp padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                onSelect(ubiAccount)
            }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null username shows as an empty label, and weight(1f) lets the text take the remaining
        // width.
        Text(
            text = ubiAccount.account.username ?: "",
            modifier = Modifier.weight(1f)
        )
    }
}
