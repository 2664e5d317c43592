/*
 * Holds the login form's username and password, both empty by default.
 */
package com.melrorio.android.iotconsole.views.pages.login

data class LoginUiState(
  var username: String = "",
  var password: String = "",
)
