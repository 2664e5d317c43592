/*
 * Shows a modal dialog with one text field that starts with the given value. The typed text is
 * kept in local state and passed to the confirm callback. A title is shown only when the message
 * is non-empty; otherwise the two dialogs are the same.
 */
package com.melrorio.android.iotconsole.components.ubi_dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.TextButton
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun UbiPromptView(
    message: String,
    placeholder: String,
    value: String,
    btnOkText: String,
    btnOkOnClick: (String) -> Unit,
    btnCloseText: String,
    btnCloseOnClick: () -> Unit
) {
    // The remembered state reads value only on first composition, so later changes to value do not
    // reset what the user typed.
    var msg by remember { mutableStateOf(value) }
    if (message.isEmpty()) {
        // The empty dismiss handler means tapping outside or pressing back does nothing; only the
        // two buttons act.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { btnOkOnClick(msg) }) {
                    Text(btnOkText)
                }
            },
            dismissButton = {
                TextButton(onClick = btnCloseOnClick) {
                    Text(btnCloseText)
                }
            },
            text = {
                Column {
                    // Each keystroke updates msg, which recomposes the field; without this write
                    // the text would not change.
                    TextField(
                        value = msg, onValueChange = {
                            msg = it
                        }, placeholder = { Text(placeholder) }
                    )
                }
            },
        )
    } else {
        // Same dialog as above, with message added as the title.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { btnOkOnClick(msg) }) {
                    Text(btnOkText)
                }
            },
            dismissButton = {
                TextButton(onClick = btnCloseOnClick) {
                    Text(btnCloseText)
                }
            },
            title = { Text(message) },
            text = {
                Column {
                    TextField(
                        value = msg, onValueChange = {
                            msg = it
                        }, placeholder = { Text(placeholder) }
                    )
                }
            },
        )
    }
}
