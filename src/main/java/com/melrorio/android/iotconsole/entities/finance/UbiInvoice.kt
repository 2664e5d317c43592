/*
 * Turns a JSON invoice object into an immutable UbiInvoice, mapping its status and payment channel
 * to sealed types. fromJSONObject reads each field, passes the status and bank strings to the
 * nested fromRaw factories, and parses the creation time with UbiParseDate. Unrecognised strings
 * are kept in Unknown, and display text is built from a caller-supplied Context.
 */
package com.melrorio.android.iotconsole.entities.finance

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.services.utils.UbiParseDate
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * amount stays as the text read from JSON with no numeric parsing, and createdAt is null when no
 * creation time string was read.
 */
data class UbiInvoice(
        val invoiceId: String,
        val amount: String,
        val invoiceStatus: InvoiceStatus,
        val bankId: BankId,
        val description: String,
        val tradeId: String,
        val tradeToken: String,
        val createdAt: Date?) {

    sealed class InvoiceStatus {
        data object Pending : InvoiceStatus()
        data object Paid : InvoiceStatus()
        data object Refunded : InvoiceStatus()
        data class Unknown(val raw: String?) : InvoiceStatus()

        /**
         * Known states map to string resources, while Unknown shows its raw text, so a null raw
         * renders as "null".
         */
        fun label(context: Context): String {
            return when (this) {
                is Pending -> context.getString(R.string.UbiInvoice_Pending)
                is Paid -> context.getString(R.string.UbiInvoice_Paid)
                is Refunded -> context.getString(R.string.UbiInvoice_Refunded)
                is Unknown -> raw.toString()
            }
        }

        companion object {
            fun fromRaw(raw: String?): InvoiceStatus {
                // Lowercasing with Locale.ROOT keeps matching independent of the device locale:
                // "PAID" yields Paid, while null or "void" yields Unknown holding the original
                // text.
                return when (raw?.lowercase(Locale.ROOT)) {
                    "pending" -> Pending
                    "paid" -> Paid
                    "refunded" -> Refunded
                    else -> Unknown(raw)
                }
            }
        }
    }

    sealed class BankId {
        data object Alipay : BankId()
        data object Wechat : BankId()
        data object Wechat_H5 : BankId()

        data object Alipay_Mobile : BankId()
        data object Alipay_App : BankId()
        data object AppleIAP : BankId()
        data object WechatApp : BankId()
        data object Paypal : BankId()
        data object Stripe : BankId()

        data object Alipay_Test: BankId()

        data class Unknown(val raw: String?) : BankId()

        /**
         * This is an overload taking a Context, not an override of Any.toString. Only Alipay_App,
         * WechatApp, Paypal and Stripe get their own label, and every other channel, Alipay
         * included, falls to the fixed fallback text.
         */
        fun toString(context: Context): String {
                return when {
                    this == Alipay_App -> context.getString(R.string.TopUpTransactions_Bank_Alipay)
                    this == WechatApp -> context.getString(R.string.TopUpTransactions_Bank_WechatPay)
                    this == Paypal -> "Paypal"
                    this == Stripe -> "Stripe"
                    else -> "其他"
                }
        }

        companion object {
            fun fromRaw(raw: String?): BankId {
                // Several codes collapse to one channel, so "paypal-v2" gives Paypal and
                // "stripe-auto" gives Stripe. "wechat_h5" needs an underscore where the other
                // codes use hyphens.
                return when (raw?.lowercase(Locale.ROOT)) {
                    "alipay" -> Alipay
                    "wechat" -> Wechat
                    "wechat_h5" -> Wechat_H5
                    "alipay-mobile" -> Alipay_Mobile
                    "alipay-app" -> Alipay_App
                    "apple" -> AppleIAP
                    "wechat-app" -> WechatApp
                    "paypal", "paypal-v2" -> Paypal
                    "stripe", "stripe-auto" -> Stripe
                    "alipay-test" -> Alipay_Test
                    else -> Unknown(raw)
                }
            }
        }
    }

    companion object {

        fun fromJSONObject(jsonObj: JSONObject): UbiInvoice {
            // created_at is passed to UbiParseDate only when tryGet returns a non-null value, and
            // otherwise createdAt stays null.
            return UbiInvoice(
                    invoiceId = jsonObj.optString("invoice_id") ?: "",
                    amount = jsonObj.optString("amount") ?: "",
                    invoiceStatus = InvoiceStatus.fromRaw(jsonObj.optString("invoice_status")),
                    bankId = BankId.fromRaw(jsonObj.optString("bank_id")),
                    description = jsonObj.optString("description") ?: "",
                    tradeId = jsonObj.optString("trade_id") ?: "",
                    tradeToken = jsonObj.optString("trade_token") ?: "",
                    createdAt = (jsonObj.tryGet("created_at") as String?)?.let { UbiParseDate(it) }
            )
        }

    }
}
