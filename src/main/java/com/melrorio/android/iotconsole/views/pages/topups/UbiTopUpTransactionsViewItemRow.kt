/*
 * Renders one top-up transaction as a rounded, bordered card in Jetpack Compose. The card stacks
 * three rows: the amount and creation time on the left with the invoice status pushed to the
 * right, then the labelled trade id, then the bank id. Localised text comes from the current
 * Android Context, which is passed into the transaction's own formatting helpers.
 */
package com.melrorio.android.iotconsole.views.pages.topups

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.finance.UbiInvoice
import com.melrorio.android.iotconsole.entities.finance.UbiTopUpTransaction
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun UbiTopUpTransactionsViewItemRow(transaction: UbiTopUpTransaction,) {
    val context = LocalContext.current
    // Joins the localised label and the trade id with ": ", so a label L and an id X give "L: X".
    val tradeId = listOf(context.getString(R.string.TopUpTransactions_Trade_Id), transaction.tradeId).joinToString(": ")
    // Padding comes first, so it becomes an outer margin outside the border. The border and the
    // background use the same 8dp corner shape, so the fill and the outline line up.
    Column(
        modifier = androidx.compose.ui.Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .border(
                BorderStroke(
                    0.6.dp,
                    MaterialTheme.colors.onSurface.copy(alpha = 0.12f)
                ),
                RoundedCornerShape(8.dp)
            )
            .background(
                UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                RoundedCornerShape(8.dp)
            )
    ) {
        Row(
            modifier = androidx.compose.ui.Modifier
                .padding(horizontal = 12.dp)
                .padding(top = 12.dp)
        ) {
            Column{
                Text(
                    text = transaction.formattedAmountCredits(context),
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    style = TextStyle(fontSize = 16.sp)
                )
                Text(
                    text = transaction.computedCreatedAt,
                    color = MaterialTheme.colors.secondary,
                    style = TextStyle(fontSize = 14.sp)
                )
            }
            // The weighted spacer takes all leftover width in the row, which pushes the status
            // column to the right edge.
            Spacer(modifier = Modifier.weight(1f))
            Column{
                Text(
                    text = transaction.invoiceStatus.label(context),
                    color = if (transaction.invoiceStatus == UbiInvoice.InvoiceStatus.Refunded) {
                        colorResource(R.color.melroRioAccentColor)
                    }else{
                        UbiAppStyle.styleSheet.melroRioTextColor
                    },
                    style = TextStyle(fontSize = 16.sp)
                )
            }
        }
        Row(
            modifier = androidx.compose.ui.Modifier
                .padding(horizontal = 12.dp)
        ) {
            Text(
                text = tradeId,
                color = MaterialTheme.colors.secondary,
                style = TextStyle(fontSize = 14.sp)
            )
        }
        // Only the first and last rows carry vertical padding, giving the card its top and bottom
        // inset. The middle row has none, so the text lines sit close together.
        Row(
            modifier = androidx.compose.ui.Modifier
                .padding(horizontal = 12.dp)
                .padding(bottom = 12.dp)
        ) {
            Text(
                text = transaction.bankId.toString(context),
                color = MaterialTheme.colors.secondary,
                style = TextStyle(fontSize = 14.sp)
            )
        }
    }
}
