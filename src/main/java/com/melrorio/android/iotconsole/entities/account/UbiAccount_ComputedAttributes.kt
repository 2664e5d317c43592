/*
 * Derives read-only views of an account: its login token, pending and verified contact details,
 * display label, timezone, language and avatar URL. Several of these read shared singletons (auth
 * service lists, local storage and the current server) as well as account fields, so their results
 * follow that global state.
 */
package com.melrorio.android.iotconsole.entities.account

import android.content.Context

import com.melrorio.android.iotconsole.entities.UbiLanguage
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.subscript
import com.melrorio.android.iotconsole.extensions.getUbiLangCode
import com.melrorio.android.iotconsole.extensions.getUbiRegion
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.util.Date

val UbiAccount.token: String?
  get() {
    // optString yields an empty string, not null, when token_id is missing, so tokenId is used
    // only when currentToken itself is null.
    return this.currentToken?.optString("token_id") ?: this.tokenId
  }

val UbiAccount.pendingEmail: String
  get() {
    // an email stored as the literal text "null" counts as missing
    return if (this.emailStatus == "pending" && email != null && email.toString() != "null") {
      email ?: ""
    } else {
      ""
    }
  }

val UbiAccount.pendingMobile: String
  get() {
    return if (this.mobileStatus == "pending") {
      mobile ?: ""
    } else {
      ""
    }
  }

val UbiAccount.isEmailAvailable: Boolean
  get() {
    return emailStatus == "live"
  }

val UbiAccount.isMobileAvailable: Boolean
  get() {
    return mobileStatus == "live"
  }

val UbiAccount.isDeveloper: Boolean
  get() {
    // True for one fixed username only.
    return username == "sampleuser"
  }

val UbiAccount.computedTimezone: UbiTimezone
  get() {
    // The result is empty when the list is not loaded, the account has no timezone, or no entry
    // matches.
    val timezones = UbiAuthService.shared().timezones ?: return UbiTimezone.empty
    return (if (this.timezone != null) timezones.subscript(this.timezone!!) else null) ?: UbiTimezone.empty
  }

fun UbiAccount.computedLanguage(context: Context): UbiLanguage {
  val languages = UbiAuthService.shared().languages
  // A saved language choice wins over the device's first locale; the country is found the same
  // way.
  var lang = UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.LANGUAGE)
  if (lang == null) {
    lang = context.resources.configuration.locales[0].getUbiLangCode()
  }
  var country = UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.LANGUAGE_COUNTRY)
  if (country == null) {
    country = context.resources.configuration.locales[0].getUbiRegion()
  }
  // Chinese is split by country before the general lookup: "CN" gives CN, and any other country
  // gives HK.
  if (lang == "zh") {
    return if (country == "CN") UbiLanguage.CN else UbiLanguage.HK
  }
  // Codes missing from the loaded languages fall back to EN.
  return languages.subscript(lang) ?: UbiLanguage.EN
}

fun UbiAccount.getAvatarURLString(context: Context, size: Int = 80): String? {
  // Empty text or the literal "null" means there is no avatar, so null is returned.
  val avatarBase = this.avatarBase?.takeIf { it.toString().isNotEmpty() && it.toString() != "null" } ?: return null
  // The same size sets both width and height, so the default of 80 gives w=80&h=80.
  val url = UbiServer.current(context).makeServiceUrl(
    "images/resize?url=$avatarBase&w=$size&h=$size&_=0"
  )
  return url
}

fun UbiAccount.getLastLoginTime(): Date? {
  if (this.lastLoginTime == null) return null
  return UbiParseDate(this.lastLoginTime!!)
}

val UbiAccount.computedLabel: String get() {
  // Picks the verified email first, then the verified mobile, then the username, giving empty text
  // when the chosen value is null.
  return if (emailStatus == "live") {
    email ?: ""
  } else if (mobileStatus == "live") {
    mobile ?: ""
  } else {
    username ?: ""
  }
}
