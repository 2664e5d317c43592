/*
 * Models the three sign-in inputs as a sealed hierarchy, so a when over them needs no else branch.
 * description labels each case with the username only and leaves out the password, temp token and
 * codes.
 */
package com.melrorio.android.iotconsole.services.auth

sealed class SignInType {
    data class `UsernamePassword`(val username: String, val password: String) : SignInType()
    data class `PrimaryTempTokenCode`(val username: String, val primaryTempToken: String, val code: String) : SignInType()
    data class `RecoveryCode`(val username: String, val primaryTempToken: String, val recoveryCode: String) : SignInType()

    val description: String
        get() = when (this) {
            is `UsernamePassword` -> "Username_Password(${username})"
            is `PrimaryTempTokenCode` -> "PrimaryTempToken_Code(${username})"
            is `RecoveryCode` -> "RecoveryCode(${username})"
        }
}
