/*
 * Draws one row per payment option, with a provider logo on the left and a radio button pushed to
 * the right edge. The caller holds the selection: a row is checked when its text equals
 * selectedOption, and a click passes that text to onOptionSelected.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.views.pages.PageHelper

@Composable
fun UbiTopUpProviderRadioOptions(
    radioOptions: List<String>,
    selectedOption: String,
    onOptionSelected: (String) -> Unit
) {
    radioOptions.forEachIndexed { index, text ->
        Row(
            Modifier
                .fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only the exact string wechatPay shows the WeChat logo. Every other option, whatever
            // its text, shows the Alipay logo.
            if (text == ("wechatPay")){
                Image(
                    painter = painterResource(R.drawable.wechat),
                    contentDescription = null,
                    modifier = Modifier.height(45.dp)
                )
            }else {
                Image(
                    painter = painterResource(R.drawable.alipay),
                    contentDescription = null,
                    modifier = Modifier.height(45.dp)
                )
            }
            // The weight takes all leftover width in the Row, which pins the radio button to the
            // end.
            Spacer(modifier = Modifier.weight(1f))
            // If selectedOption matches no entry, no button is selected. Duplicate entries would
            // all show as selected.
            RadioButton(
                selected = (text == selectedOption),
                onClick = { onOptionSelected(text) },
            )
        }
        // Divider only after the first option
        if (index == 0) {
            // With two options this puts one divider between them. With more, the later rows get
            // no divider.
            PageHelper.BuildInfoListDivider()
        }
    }
}
