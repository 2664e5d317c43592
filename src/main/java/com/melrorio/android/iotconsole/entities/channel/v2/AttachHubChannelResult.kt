/*
 * Two-case result: everything succeeded, or some failed with a message.
 */
package com.melrorio.android.iotconsole.entities.channel.v2

sealed class AttachHubChannelResult {
    data object AllDone : AttachHubChannelResult()
    data class SomeFailed(val message: String) : AttachHubChannelResult()
}
