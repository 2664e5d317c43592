/*
 * Sealed stages include an email-filling step and a message step that carries plain email strings.
 */
package com.melrorio.android.iotconsole.components.ubi_emails_provider

sealed class Stage {
    data object FillEmails: Stage()
    data class FillMessage(val emails: List<String>): Stage()
}
