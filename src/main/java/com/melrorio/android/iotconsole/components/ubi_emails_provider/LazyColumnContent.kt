/*
 * Adds one lazy-list item per email row, then a footer that can append rows, shows the current
 * error and submits. The rows live in the shared emailRows state, and the footer's add button
 * grows that list up to maxEmailAllowed. Submitting collects the non-blank addresses in row order.
 * It stops at the first invalid or repeated address by writing a formatted message to
 * errorMessage; otherwise it hands the list to onSubmit on the main thread. Submitting with only
 * blank rows clears the error without calling onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.extensions.string.isValidEmail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun LazyListScope.LazyColumnContent(
    emailRows: MutableState<List<EmailRow>>,
    maxEmailAllowed: Int,
    errorMessage: MutableState<String>,
    animateScope: CoroutineScope,
    context: Context,
    onSubmit: (List<String>) -> Unit,
) {
    // Items are keyed by position only; each one builds EmailRowItem from the shared state and
    // invokes it with the item scope and index.
    items(emailRows.value.size) { index ->
        EmailRowItem(emailRows)(this, index)
    }

    item {
        // The "add more" row is only offered when more than one address may be entered
        if (maxEmailAllowed > 1) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                TextButton(
                    onClick = {
                        if (emailRows.value.size < maxEmailAllowed) {
                            emailRows.value = emailRows.value + EmailRow(email = "")
                        }
                    }
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.AddCircle,
                            tint = colorResource(id = R.color.melroRioBlueColor),
                            contentDescription = ""
                        )

                        Text(
                            text = stringResource(R.string.email_address_add_more).uppercase(),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.h6
                        )
                    }
                }
                Spacer(
                    modifier = Modifier.weight(1F)
                )

            }
        }
        // An empty message means no error and hides the panel.
        if (errorMessage.value.isNotEmpty()) {
            UbiMessagePanel(
                message = errorMessage.value,
                type = MessageType.Error
            )
        }
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .height(48.dp),
            onClick = {
                animateScope.launch(Dispatchers.IO) {
                    val emails = emailRows.value.filter { it.email.isNotBlank() }.map { it.email }
                    if (emails.isNotEmpty()) {
                        // Addresses are checked in row order, validity before repetition, and the
                        // first failure ends the whole launch via return@launch, so only one error
                        // is reported.
                        emails.forEach {
                            if (!it.isValidEmail()) {
                                errorMessage.value = String.format(
                                    context.getString(R.string.error_invalid_email),
                                    it
                                )
                                return@launch
                            }

                            if ((emailRows.value.indexOfFirst { row -> row.email == it } < emailRows.value.indexOfLast { row -> row.email == it }) &&
                                emailRows.value.findLast { row -> row.email == it } != null
                            ) {
                                errorMessage.value = String.format(
                                    context.getString(R.string.error_email_duplicated_address),
                                    it
                                )
                                return@launch
                            }
                        }

                        // onSubmit receives the non-blank addresses in row order, with no repeats,
                        // since any repeat returned above.
                        withContext(Dispatchers.Main) {
                            onSubmit(emails)
                        }
                    } else {
                        // With every row blank, the error is cleared and onSubmit is not called.
                        errorMessage.value = ""
                    }

                }
            },
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                contentColor = Color.White
            )
        ) {
            Text(
                text = stringResource(R.string.label_submit)
            )
        }
    }
}
