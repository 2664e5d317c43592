/*
 * Turns a click into a background send: the work runs in a coroutine on the IO dispatcher, so the
 * click returns at once.
 */
package com.melrorio.android.iotconsole.components.ubi_otc_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *
 * Description: Send verification code
 */
interface SendCodeClick : () -> Unit

internal class SendCodeClickImpl(
    private val scope: CoroutineScope,
    private val context: Context,
    private val remainingTimeState: MutableState<Int>,
    private val errorMessageState: MutableState<String>
) : SendCodeClick {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            // Passes the countdown and error states along; the click itself changes neither.
            onClickSendCode(remainingTimeState, errorMessageState, context)
        }
    }
}
