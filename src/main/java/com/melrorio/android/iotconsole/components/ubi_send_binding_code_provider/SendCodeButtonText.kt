/*
 * Builds the send-code button label on one line, cut with an ellipsis if too long, and appends the
 * remaining seconds in parentheses only while the shared countdown is above zero.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.melrorio.android.iotconsole.R

@Composable
fun RowScope.SendCodeButtonText(
    remainingTime: MutableState<Int>
) = Text(
    text = "${stringResource(R.string.SendBindingCodeProvider_SendCode)}${if (remainingTime.value > 0) "(${remainingTime.value})" else ""}",
    overflow = TextOverflow.Ellipsis,
    maxLines = 1,
)
