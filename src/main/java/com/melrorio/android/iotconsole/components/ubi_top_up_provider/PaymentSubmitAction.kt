/*
 * Packs the inputs of a top-up into a no-argument function object that can be passed as a click
 * handler. Each call launches goAhead in scope.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import android.app.Activity
import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * selectedOption is a plain String fixed at construction, so a different choice needs a new
 * instance.
 */
internal class PaymentSubmitAction(
    private val scope: CoroutineScope,
    private val amount: MutableState<String>,
    private val selectedOption: String,
    private val localContext: Context,
    private val activity: Activity,
    private val handler: Handler,
    private val onSubmit: (paymentStatus: String, message: String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The amount state object is passed rather than its value, so goAhead sees the amount as
        // it is when it reads it, not when this action was built.
        scope.launch {
            goAhead(
                amount, selectedOption, localContext,
                activity, handler, scope,
                onSubmit
            )
        }
    }
}
