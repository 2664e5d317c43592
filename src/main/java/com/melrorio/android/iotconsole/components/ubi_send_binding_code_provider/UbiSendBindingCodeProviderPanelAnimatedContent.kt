/*
 * Builds a code-entry panel from caller-owned state: a titled divider, a description chosen by
 * binding type, a text field with a send-code button, an optional error panel and a full-width
 * submit button. The caller owns the `input`, `remainingTime` and `errorMessage` states; this
 * composable reads them to draw and hands them to helper builders for the click and text-change
 * handlers. Reading each `.value` during composition makes the panel recompose whenever the caller
 * or a handler changes it.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import kotlinx.coroutines.CoroutineScope

/**
 * The state parameters are not created here, so they keep their values across recompositions only
 * if the caller remembers them.
 */
@Composable
internal fun UbiSendBindingCodeProviderPanelAnimatedContent(onClickDismiss: () -> Unit, type: BindingType, onSubmit: (code: String) -> Unit, remainingTime: MutableState<Int>, animateScope: CoroutineScope, context: Context, errorMessage: MutableState<String>, input: MutableState<String>, title: String?, placeholder: String) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // `TitleRow` returns a composable lambda, which is invoked at once inside the title slot,
        // while `DismissClick` builds the dismiss handler from `onClickDismiss`.
        UbiRoundDivider(
            mode = UbiRoundDividerMode.WithTitle, title = { TitleRow(onClickDismiss, title)() }, onClickDismiss = DismissClick(onClickDismiss))

        Spacer(modifier = Modifier.height(8.dp))
        // Email and Mobile put their address into their own string resource; any other
        // `BindingType` adds no description, leaving only the spacers around it.
        when (type) {
            is BindingType.Email -> Text(text = stringResource(R.string.SendBindingCodeProvider_Email_Description, type.email), modifier = Modifier.padding(16.dp))
            is BindingType.Mobile -> Text(text = stringResource(R.string.SendBindingCodeProvider_Mobile_Description, type.mobile), modifier = Modifier.padding(16.dp))
            else -> {}
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The field's text comes from `input.value` and edits go through
            // `TextValueSetter(input)`. `weight(1F)` gives the field whatever row width is left
            // after the button's minimum of 120dp.
            TextField(
                value = input.value,
                onValueChange = TextValueSetter(input),
                placeholder = { PlaceholderText(placeholder)() },
                leadingIcon = { Icon(imageVector = Icons.Filled.Lock, contentDescription = null) },
                colors = TextFieldDefaults.textFieldColors(textColor = Color.Black, cursorColor = Color.Black, backgroundColor = Color.Transparent, unfocusedIndicatorColor = colorResource(id = R.color.melroRioBorderColor), focusedIndicatorColor = colorResource(id = R.color.melroRioBorderColor)),
                singleLine = true,
                modifier = Modifier
                    .padding(start = 16.dp)
                    .weight(1F)
            )
            // The button is enabled only while `remainingTime.value <= 0`, so 30 disables it and 0
            // or a negative value enables it. Because that value is read here, the button
            // re-enables on the recomposition after the count reaches zero.
            Button(
                onClick = SendCodeClick(animateScope, context, type, remainingTime, errorMessage),
                modifier = Modifier
                    .padding(end = 16.dp)
                    .widthIn(min = 120.dp),
                enabled = remainingTime.value <= 0,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor), contentColor = Color.White)
            ) {
                // The whole state is passed rather than its value, so the label can follow the
                // count.
                SendCodeButtonText(remainingTime)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // An empty string hides the panel, so clearing `errorMessage` removes it.
        if (errorMessage.value.isNotEmpty()) {
            UbiMessagePanel(type = MessageType.Error, message = errorMessage.value)
        }

        // The submit button has no enabled condition. On each click, `SubmitClick` builds a
        // handler from `onSubmit` and `input`, which then runs straight away.
        Button(
            onClick = {
                SubmitClick(onSubmit, input)()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor), contentColor = Color.White)
        ) {
            Text(text = stringResource(id = R.string.SendBindingCodeProvider_Button_Send))
        }
    }
}
