/*
 * Suspending setup that loads the starting emails into the shared rows, one row per address, then
 * sets the animation trigger.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class InitEmailRowsAction(
    private val initEmails: List<String>,
    private val animateTrigger: MutableState<Boolean>,
    private val emailRows: MutableState<List<EmailRow>>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Replaces any existing rows; an empty start list leaves no rows.
        emailRows.value = initEmails.map { EmailRow(email = it) }
        animateTrigger.value = true
    }
}
