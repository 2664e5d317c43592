/*
 * Turns a submit tap into a no-argument function that launches a coroutine in the stored scope and
 * calls goAhead with the rows, error-message state, context, email cap and submit callback.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LaunchSubmitAction(
    private val animateScope: CoroutineScope,
    private val context: Context,
    private val maxEmailAllowed: Int,
    private val onSubmit: (List<String>) -> Unit,
    private val emailRows: MutableState<List<EmailRow>>,
    private val errorMessage: MutableState<String>
) : () -> Unit {
    override operator fun invoke() {
        // invoke returns right away, and goAhead runs later in the launched coroutine.
        animateScope.launch {
            goAhead(
                emailRows = emailRows,
                errorMessage = errorMessage,
                context = context,
                maxEmailAllowed = maxEmailAllowed,
                onSubmit = onSubmit
            )
        }
    }
}
