/*
 * Shows the selected year as clickable text that opens a dropdown of every year in the given
 * range. Picking an entry writes it into the caller's MutableState and closes the menu. The
 * selected year belongs to the caller, so other readers of that state see the change, while the
 * open/closed flag is local to this picker.
 */
package com.melrorio.android.iotconsole.components.ubi_year_picker

import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R

@Composable
fun UbiYearPicker(
    current: MutableState<Int>,
    years: IntRange
) {
    // remember keeps the open flag across recompositions; without it, each redraw would reset the
    // menu to closed.
    var expanded by remember {
        mutableStateOf(false)
    }
    // The click toggles the flag, so a second tap on the label closes an open menu, just as
    // dismissing it does.
    Row(
        modifier = Modifier
            .clickable { expanded = !expanded }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading current.value here makes the label recompose whenever the state changes, even
        // when it changes outside this picker.
        Text(
            text = current.value.toString(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.padding(start = 12.dp)
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // An IntRange iterates in ascending order, and an empty range gives a menu with no
            // entries.
            years.forEach { year ->
                DropdownMenuItem(
                    onClick = {
                        current.value = year
                        expanded = false
                    }
                ) {
                    // The 20dp spacer matches the 20dp icon so the labels line up; for 2020..2022
                    // with 2021 selected, only the 2021 row shows the check.
                    if (current.value != year) {
                        Spacer(modifier = Modifier.width(20.dp))
                    } else {
                        Icon(
                            painter = painterResource(id = R.drawable.check),
                            contentDescription = null,
                            tint = MaterialTheme.colors.contentColorFor(
                                backgroundColor = MaterialTheme.colors.background
                            ),
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    Text(text = year.toString())
                }
            }
        }
    }
}
