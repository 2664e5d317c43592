/*
 * Starts a sign-in from the login page. For a username/password sign-in, it first saves the
 * username and clears any stored password in local storage. It then hands the request to the
 * shared auth service. The storage writes run before the sign-in call, so they persist even when
 * that call throws.
 */
@file:JvmName("LoginUiStateKt")

package com.melrorio.android.iotconsole.views.pages.login

import android.content.Context
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.UbiLocalStorageService.LocalStorageKey
import com.melrorio.android.iotconsole.services.auth.SignInType
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.signin
import com.melrorio.android.iotconsole.services.error.UbiError

@Throws(
  UbiError.InvalidAuthentication::class,
  UbiError.Require2FACode::class,
  UbiError.UnexpectedWithMessage::class
)
suspend fun viewStateLogin(context: Context, type: SignInType, useAlphaChannel: Boolean) {

  if (type is SignInType.UsernamePassword) {
    UbiLocalStorageService.singleton.set(
      type.username,
      LocalStorageKey.LAST_SIGN_IN_USERNAME
    )
    // Only the username is kept between sessions; the password key is emptied on every such
    // attempt.
    UbiLocalStorageService.singleton.clear(LocalStorageKey.LAST_SIGN_IN_PASSWORD)
  }

  val service = UbiAuthService.shared()
  service.signin(
    context, type, useAlphaChannel
  )

}
