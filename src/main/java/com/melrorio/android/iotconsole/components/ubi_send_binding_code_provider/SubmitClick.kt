/*
 * Wraps submission as a no-argument callback that passes the held value state and onSubmit to
 * goAhead.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import androidx.compose.runtime.MutableState

//提交验证码
internal class SubmitClick(
    private val onSubmit: (String) -> Unit,
    private val value: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        goAhead(value, onSubmit)
    }
}
