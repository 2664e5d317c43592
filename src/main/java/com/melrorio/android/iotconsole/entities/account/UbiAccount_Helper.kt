/*
 * Builds UbiAccount values from org.json data: fromJSONObject reads every field with the lenient
 * opt* getters, fromJSONString parses text first and then hands the object to fromJSONObject, and
 * Empty supplies an account with all fields unset.
 */
package com.melrorio.android.iotconsole.entities.account

import org.json.JSONException
import org.json.JSONObject

fun UbiAccount.Companion.fromJSONObject(jsonObject: JSONObject): UbiAccount {
    // optJSONObject returns null when the key is absent or is not an object, so a parsed account
    // can still have a null currentToken.
    val current_token = jsonObject.optJSONObject("current_token")
    // The opt* getters never throw on a missing key. A missing string comes back as empty text
    // rather than null, which is how parsed accounts differ from Empty.
    val token_id = jsonObject.optString("token_id")
    val user_id = jsonObject.optString("user_id")
    val username = jsonObject.optString("username")
    val avatar_base = jsonObject.optString("avatar_base")
    val mobile = jsonObject.optString("mobile")
    val mobile_status = jsonObject.optString("mobile_status")
    val email = if (jsonObject.optString("email") == "") "" else jsonObject.optString("email")
    val email_status = jsonObject.optString("email_status")
    val timezone = jsonObject.optString("timezone")
    val lastLoginTimeStr = jsonObject.optString("last_login_time")
    // Counts fall back to 0 when the key is missing or not numeric, so a value like "abc" gives 0.
    val num_channels = jsonObject.optInt("num_channels", 0)
    val num_devices = jsonObject.optInt("num_devices", 0)
    val num_shared_to_me = jsonObject.optInt("num_shared_to_me", 0)
    val num_shared_to_others = jsonObject.optInt("num_shared_to_others", 0)
    val backup_ip = jsonObject.optString("backup_ip")
    // balance falls back to 0.0, the same value Empty uses.
    val balance = jsonObject.optDouble("balance", 0.0)
    val openid_wechat = jsonObject.optString("openid_wechat")
    // The first constructor parameter keeps its default value
    return UbiAccount(
        tokenId = token_id,
        currentToken = current_token,
        username = username,
        userId = user_id,
        avatarBase = avatar_base,
        mobile = mobile,
        mobileStatus = mobile_status,
        email = email,
        emailStatus = email_status,
        numChannels = num_channels,
        numDevices = num_devices,
        numSharedToMe = num_shared_to_me,
        numSharedToOthers = num_shared_to_others,
        timezone = timezone,
        lastLoginTime = lastLoginTimeStr,
        backupIp = backup_ip,
        balance = balance,
        openidWechat = openid_wechat,
    )
}

/**
 * The JSONObject constructor throws JSONException on malformed text before fromJSONObject runs.
 */
@Throws(JSONException::class)
fun UbiAccount.Companion.fromJSONString(jsonString: String): UbiAccount? {
    return fromJSONObject(JSONObject(jsonString))
}

/**
 * This is a getter, so each read builds a new instance. Every field is null except balance, which
 * is 0.0.
 */
val UbiAccount.Companion.Empty: UbiAccount
    get() = UbiAccount(
        tokenId = null,
        currentToken = null,
        username = null,
        userId = null,
        avatarBase = null,
        mobile = null,
        mobileStatus = null,
        email = null,
        emailStatus = null,
        numChannels = null,
        numDevices = null,
        numSharedToMe = null,
        numSharedToOthers = null,
        timezone = null,
        lastLoginTime = null,
        backupIp = null,
        balance = 0.0,
        openidWechat = null,
    )
