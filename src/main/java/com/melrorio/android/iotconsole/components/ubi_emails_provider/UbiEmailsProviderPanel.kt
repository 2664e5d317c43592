/*
 * Shows a bottom-anchored dialog where the user edits a list of email addresses and submits them.
 * The rows live in one `emailRows` state holding `EmailRow` items, seeded once from `initEmails`.
 * `InputRow` replaces that list whenever a row is edited or deleted, finding the row by id. On
 * submit, `goAhead` prunes blank rows, removes duplicates and checks the count, emptiness and
 * format. It then writes the shared `errorMessage` state or passes the list to `onSubmit`, and the
 * effect keyed on the non-blank rows clears the error after any real edit.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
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
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.extensions.string.isValidEmail
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * `maxEmailAllowed` limits distinct non-blank addresses, not rows, so duplicate rows count once
 * toward the limit.
 */
@Composable
fun UbiEmailsProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: (() -> Unit),
    onSubmit: (List<String>) -> Unit,
    title: String?,
    initEmails: List<String>,
    maxEmailAllowed: Int = 10,
) {
    val context = LocalContext.current
    val animateTrigger = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf("") }
    val emailRows = remember { mutableStateOf<List<EmailRow>>(emptyList()) }

    // Keyed on Unit, so the rows are seeded only when the panel first enters composition, and
    // later changes to `initEmails` are ignored. Until this runs, `emailRows` is empty and the
    // first frame shows the empty view.
    LaunchedEffect(Unit) {
        launch {
            // Each address becomes its own row, and later edits and deletions find a row by its id
            // rather than its position in the list.
            emailRows.value = initEmails.map { EmailRow(email = it) }
            animateTrigger.value = true
        }
    }

    // The key is compared by equality over the non-blank rows, so any edit or deletion that yields
    // a different list clears the current error message.
    LaunchedEffect(emailRows.value.filter { it.email.isNotBlank() }) {
        errorMessage.value = ""
    }

    val coroutineScope = rememberCoroutineScope()

    // Back press, an outside tap (when allowed) and the title bar's close icon all go through this
    // lambda.
    val dismiss = { onClickDismissWithAnim(coroutineScope, onClickDismiss) }

    ///..> Dialog
    Dialog(
        onDismissRequest = dismiss,

        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
        ),
    ) {
        val dialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        // Bottom gravity pins the dialog window to the screen's bottom edge. Because
        // `usePlatformDefaultWidth` is false, `fillMaxWidth` below can span the whole screen
        // width.
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)
        val screenHeightDP = LocalConfiguration.current.screenHeightDp
        // The panel takes 80% of the screen height, truncated: an 800dp screen gives 640dp, and
        // 731dp gives 584.8, which becomes 584.
        val panelHeightDP = (screenHeightDP * 0.8).toInt()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(16.dp, 16.dp)
                )
                .height(panelHeightDP.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // title
                if (title != null) {
                    // Tapping anywhere on the title row calls `onClickDismiss` directly, while the
                    // close icon goes through `dismiss`.
                    TitleBar(onClickDismiss = onClickDismiss, title = title, onDismissRequest = dismiss)
                }

                Spacer(modifier = Modifier.height(8.dp))

                // When there are no rows, the list is replaced by the empty view.
                if (emailRows.value.isNotEmpty()) {
                    // The error text and the submit button are items in this same list, so they
                    // scroll with the rows instead of staying fixed.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize(),
                    ) {
                        ///..> email inputs
                        itemsIndexed(emailRows.value) { index, row ->
                            InputRow(emailRows = emailRows, index = index, row = row)
                        }

                        ///..> error message
                        item {
                            if (errorMessage.value.isNotEmpty()) {
                                Text(errorMessage.value, color = Color.Red, fontSize = 12.sp)
                            }
                        }

                        ///..> submit
                        item {
                            // Validation and submission happen only on this click, and a failed
                            // check leaves the dialog open with the message shown above the
                            // button.
                            Button(onClick = { goAhead(emailRows, errorMessage, context, maxEmailAllowed, onSubmit) }) {
                                Text(stringResource(android.R.string.ok))
                            }
                        }
                    }
                } else {
                    // Only reached before the seeding effect runs or when `initEmails` is empty.
                    // Deleting rows never empties the list, and `goAhead` keeps at least one row.
                    UbiEmptyDataView()
                }
            }
        }
    }
}

//==============================> Composables <==============================
@Composable
private fun TitleBar(title: String, onDismissRequest: () -> Unit, onClickDismiss: () -> Unit) {
    // `UbiRoundDivider` receives the title row as its title slot, plus the same `onClickDismiss`.
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) { detectTapGestures { onClickDismiss() } },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )

                // The weighted spacer takes up the leftover width, pushing the close icon to the
                // right end of the row.
                Spacer(modifier = Modifier.weight(1f))

                Icon(
                    painterResource(id = R.drawable.multiply),
                    contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(end = 5.dp)
                        .clickable { onDismissRequest() },
                    tint = MaterialTheme.colors.primaryVariant
                )
            }
        },
        onClickDismiss = onClickDismiss
    )
}

/**
 * Each change builds a new list instead of changing it in place. The new list lets Compose see the
 * change, recompose the rows and restart the error-clearing effect when the non-blank rows differ.
 */
@Composable
internal fun InputRow(emailRows: MutableState<List<EmailRow>>, index: Int, row: EmailRow) {
    ///..> Text Field
    UbiTextField(
        prefixIcon = {
            var position = index
            ///..> icon
            Box {
                Icon(
                    painterResource(R.drawable.envelope),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
                ///..> index number
                Box(
                    modifier = Modifier
                        .offset(x = 15.dp, y = 5.dp)
                        .background(
                            color = UbiAppStyle.styleSheet.melroRioBackgroundColor.copy(alpha = 0.85f),
                            shape = CircleShape
                        )
                        .padding(4.dp),
                ) {
                    // The badge shows a 1-based number, so the row at index 0 is labelled "1".
                    position++
                    Text(
                        position.toString(),
                        color = colorResource(R.color.melroRioMutedColor),
                        fontSize = 12.sp,
                        textAlign = TextAlign.End
                    )
                }
            }
        },
        suffixIcon = {
            ///..> delete email row
            if (emailRows.value.size > 1) {
                // The delete icon appears only while more than one row exists, so the user can
                // never remove the last row.
                Icon(
                    painterResource(R.drawable.trash),
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .clickable { emailRows.value = emailRows.value.filter { it.id != row.id } },
                    tint = Color.Red.copy(alpha = 0.6f),
                )
            } else {
                // Stands in for the missing icon so the single remaining field keeps a trailing
                // gap.
                Spacer(modifier = Modifier.width(30.dp))
            }
        },
        text = row.email,
        placeholder = stringResource(R.string.EmailsProvider_Placeholder),
        onValueChange = { newText ->
            emailRows.value = emailRows.value.map {
                // Matching by id sends the new text to the edited row even when rows before it
                // were deleted and the indexes have shifted.
                if (it.id == row.id) {
                    it.copy(email = newText)
                } else {
                    it
                }
            }
        }
    )
}

/// : validate all email inputs and submit them
internal fun goAhead(
    emailRows: MutableState<List<EmailRow>>,
    errorMessage: MutableState<String>,
    context: Context,
    maxEmailAllowed: Int,
    onSubmit: (List<String>) -> Unit,
) {
    ///..> remove input row which content is blank
    emailRows.value = emailRows.value.filter { it.email.trim().isNotEmpty() }.ifEmpty { emailRows.value.take(1) }

    ///..> validate exceed size
    val emails = emailRows.value.map { it.email }.filter { it.trim().isNotEmpty() }.distinct()
    if (emails.size > maxEmailAllowed) {
        errorMessage.value = UbiError.MaxEmailsAllowedExceed.message(context)
        return
    }

    ///..> validate empty string
    if (emails.isEmpty()) {
        // Only reachable when every row was blank, because then the pruning kept one blank row and
        // `emails` came out empty.
        errorMessage.value =  UbiError.InvalidInput.message(context)
        return
    }

    ///..> validate email format
    try {
        // The loop stops at the first address that fails `isValidEmail`. It reports only that one
        // address, and later rows go unchecked.
        emails.forEach {
            if (!it.isValidEmail()) {
                throw UbiError.InvalidEmail(it)
            }
        }
    } catch (e: Exception) {
        // A `UbiError` turns into text through its context-aware `message`, and any other
        // exception falls back to its plain message text.
        errorMessage.value = if (e is UbiError) e.message(context) else e.message.toString()
        return
    }

    // The error is cleared before the callback, so `onSubmit` always receives a non-empty,
    // duplicate-free list of at most `maxEmailAllowed` valid addresses, in row order.
    errorMessage.value = ""
    onSubmit(emails)
}

internal fun onClickDismissWithAnim(
    coroutineScope: CoroutineScope,
    onClickDismiss: () -> Unit
) {
    // The callback runs in a new coroutine in the scope passed in, not straight away in the
    // caller. The `Deferred` result is dropped, so any exception stays inside it and is not
    // rethrown here.
    coroutineScope.async { onClickDismiss() }
}
