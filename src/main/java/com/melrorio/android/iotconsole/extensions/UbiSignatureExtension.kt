package com.melrorio.android.iotconsole.extensions

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Signature of this password for an action on one channel: HMAC-SHA256 keyed with the session
 * token over "<channelId>:<password>", written as lower-case hex. The password itself never leaves
 * the app.
 */
fun String.toChannelSignature(channelId: String, token: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(token.toByteArray(Charsets.UTF_8), "HmacSHA256"))
    val digest = mac.doFinal("$channelId:$this".toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}
