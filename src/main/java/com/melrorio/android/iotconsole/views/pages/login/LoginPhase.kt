/*
 * Login progress is either idle or in the middle of signing.
 */
package com.melrorio.android.iotconsole.views.pages.login

sealed class LoginPhase {
    data object Idle: LoginPhase()
    data object Signing: LoginPhase()
}
