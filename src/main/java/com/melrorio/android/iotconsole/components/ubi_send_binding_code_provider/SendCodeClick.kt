/*
 * Handles a send-code tap by launching two coroutines in one scope that do not wait on each other:
 * one calls onClickSendCode with the shared countdown and error state, and the other counts down.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//发送验证码的点击事件
internal class SendCodeClick(
    private val animateScope: CoroutineScope,
    private val context: Context,
    private val type: BindingType,
    private val remainingTime: MutableState<Int>,
    private val errorMessage: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        animateScope.launch {
            onClickSendCode(type, remainingTime, errorMessage, context)
        }

        animateScope.launch {
            // Subtracts one, then waits a second, sixty times, lowering the count by sixty in
            // total.
            repeat(60) {
                remainingTime.value -= 1
                delay(1000)
            }
        }
    }
}
