/*
 * Models QR data as one of four states: pending, valid until an expiry time, expired, or failed
 * with a message. description turns any state into display text using the given Context's strings.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDDHHmmss
import java.time.LocalDateTime

public sealed class QRDataState {
    public data object Pending : QRDataState()
    public data class Valid(
        val dataString: String,
        val dataExpire: LocalDateTime,
    ) : QRDataState()

    public data class Error(val errMsg: String) : QRDataState()

    public data object Expired : QRDataState()

    public fun description(context: Context): String {
        /**
         * No else branch is needed because the class is sealed; Error shows its own message
         * instead of a resource string.
         */
        return when (this) {
            is Pending -> context.getString(R.string.QRDataState_Pending)
            is Valid -> context.getString(R.string.QRDataState_Valid, dataExpire.formattedYYYYMMDDHHmmss)
            is Expired -> context.getString(R.string.QRDataState_Expired)
            is Error -> errMsg
        }
    }
}
