/*
 * Shows a clickable month label that opens a dropdown of month numbers and writes the chosen one
 * into caller-owned state. Two states work together: the caller's `current`, which both the label
 * and the check marks read, and a local `expanded` flag that the row click, an item click and
 * dismissal all change.
 */
package com.melrorio.android.iotconsole.components.ubi_month_picker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

/**
 * The caller owns `current` and sees each selection through it. Nothing checks that its value lies
 * inside `months`; if it does not, no item is checked.
 */
@Composable
fun UbiMonthPicker(current: MutableState<Int>, months: IntRange) {
    // Kept across recompositions by `remember`, so the menu's open state survives redraws.
    var expanded by remember {
        mutableStateOf(false)
    }

    Row(
        modifier = Modifier
            .clickable { expanded = !expanded }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Reading `current.value` here recomposes the label whenever a selection is written.
        Text(
            text = current.value.toString() + "月",
            modifier = Modifier.padding(start = 12.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // Dismissing by tapping outside only closes the menu and leaves `current` unchanged.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = {
                expanded = false
            }
        ) {
            // One item per value in range order, so 1..12 gives twelve items and an empty range
            // gives an empty menu.
            months.forEach { m ->
                DropdownMenuItem(onClick = {
                    current.value = m
                    expanded = false
                }) {
                    // Only the selected month shows a check mark; others keep the same indent
                    if (current.value != m) {
                        Spacer(Modifier.width(20.dp))
                    } else {
                        // Sized 20dp, the same width as the spacer, so the numbers line up.
                        Icon(
                            painterResource(id = R.drawable.check),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background)
                        )
                    }
                    // Items show the bare number without the label's suffix.
                    Text(m.toString())
                }
            }
        }
    }
}
