/*
 * Draws the top-up amount section: a labeled row, a numeric amount field beside an icon, and a row
 * that echoes the typed amount in a credits string. The caller owns the amount state, and both the
 * text field and the credits row read it, so each edit recomposes both. Every edit passes through
 * the caller's integerFilter before it stays in state.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.views.pages.PageHelper

@Composable
fun UbiTopUpProviderAmountContent(
    amount: MutableState<String>,
    integerFilter: (String) -> String,
    colors: TextFieldColors
) {
    // Passes an empty lambda as this row's content slot.
    PageHelper.BuildInfoListRow(stringResource(R.string.Account_Balance), { })

    PageHelper.BuildInfoListDivider()

    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.TopUpTransactions_TopUp_Amount),
            color = MaterialTheme.colors.secondary,
            style = TextStyle(fontSize = 16.sp)
        )

        // The weighted spacer takes the leftover width, which pushes the icon and the field to the
        // row's end.
        Spacer(modifier = Modifier.weight(1f))

        Icon(
            painter = painterResource(id = R.drawable.rmb),
            modifier = Modifier.size(20.dp),
            contentDescription = null
        )

        // The raw text is written first and then replaced by the filtered text, so only the
        // filtered value stays in state; for example, with a filter that drops non-digits, typing
        // 12a leaves 12.
        TextField(
            value = amount.value,
            onValueChange = {
                amount.value = it
                amount.value = integerFilter(it)
            },
            placeholder = { Text(text = "0") },
            keyboardOptions = KeyboardOptions.Default.copy(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            colors = colors
        )

    }

    PageHelper.BuildInfoListDivider()

    // Uses N/A while the amount is empty, and otherwise passes the amount text unchanged as the
    // credits string's format argument.
    PageHelper.BuildInfoListRow(stringResource(R.string.TopUpTransactions_TopUp_Credit), {
        Text(
            text = stringResource(R.string.TopUpTransactions_Credits, if (amount.value == "") "N/A" else amount.value),
            style = TextStyle(fontSize = 16.sp)
        )
    })
}
