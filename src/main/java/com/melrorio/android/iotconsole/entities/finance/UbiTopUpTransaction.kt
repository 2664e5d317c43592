/*
 * Models one top-up payment record and parses it from JSON, including a description string that
 * may hold an Apple in-app purchase as a JSON object. fromJSONObject reads each key with
 * empty-string defaults, parses the dates, and hands the description to
 * TransactionDescription.fromRaw. That method yields AppleIAP when the string can be read as a
 * transaction and Unknown otherwise. listAppleTransactions fetches the list from the remote
 * service, converts each object entry, keeps only certain bank ids that are not pending, and sorts
 * the result newest first. getGroupByMonth then groups such a list by the start day of each
 * transaction's month.
 */
package com.melrorio.android.iotconsole.entities.finance

import android.content.Context

import com.melrorio.android.iotconsole.extensions.formattedCreditsLocalized
import com.melrorio.android.iotconsole.extensions.formattedYYYYMMDDHHmmss
import com.melrorio.android.iotconsole.extensions.startDayOfMonth
import com.melrorio.android.iotconsole.extensions.tryGet
import com.melrorio.android.iotconsole.extensions.string.asJSONObject
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.finance.listTopUpTransactions
import com.melrorio.android.iotconsole.services.utils.UbiParseDate

import java.io.IOException
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class UbiTopUpTransaction(
    val amount: String,
    val bankId: UbiInvoice.BankId,
    val createdAt: Date?,
    val invoiceId: String,
    val invoiceStatus: UbiInvoice.InvoiceStatus,
    val paidAt: Date?,
    val tradeId: String,
    val tradeToken: String,
    val userId: String,
    val userType: String,
    val description: TransactionDescription?
) {
    /**
     * Either a parsed in-app purchase or the raw text kept as it is, so callers can branch with a
     * when over the two cases.
     */
    sealed class TransactionDescription {
        data class AppleIAP(val originalTransaction: AppleIAPTransaction) : TransactionDescription()
        data class Unknown(val raw: String?) : TransactionDescription()

        data class AppleIAPTransaction(
            val transactionId: String,
            val originalTransactionId: String,
            val bundleId: String,
            val productId: String,
            val purchaseDate: Date?,
            val environment: String,
            val price: Int,
            val currentcy: String
        ) {
            companion object {
                /**
                 * Returns null only when asJSONObject gives no object. Any object it does give
                 * yields a transaction, and each missing key becomes "" or 0.
                 */
                fun fromRaw(raw: String): AppleIAPTransaction? {
                    return raw.asJSONObject()?.let { rawObj ->
                        AppleIAPTransaction(
                            transactionId = rawObj.optString("transactionId") ?: "",
                            originalTransactionId = rawObj.optString("originalTransactionId") ?: "",
                            bundleId = rawObj.optString("bundleId") ?: "",
                            productId = rawObj.optString("productId") ?: "",
                            purchaseDate = rawObj.optString("purchaseDate")?.let {
                                // An empty date string becomes null instead of being passed to
                                // UbiParseDate.
                                if (it.isNotEmpty()) UbiParseDate(it) else null
                            },
                            environment = rawObj.optString("environment") ?: "",
                            price = rawObj.optInt("price"),
                            currentcy = rawObj.optString("currentcy") ?: "",
                        )
                    }
                }
            }
        }

        companion object {
            /**
             * Both a null raw string and one that AppleIAPTransaction.fromRaw rejects end up as
             * Unknown, carrying the original value.
             */
            fun fromRaw(raw: String?): TransactionDescription {
                return raw?.let { rawStr ->
                    AppleIAPTransaction.fromRaw(rawStr)?.let { transaction ->
                        AppleIAP(transaction)
                    }
                } ?: Unknown(raw)
            }
        }
    }

    /**
     * Shows "N/A" when the record has no creation date.
     */
    val computedCreatedAt: String get() = createdAt?.formattedYYYYMMDDHHmmss ?: "N/A"

    fun formattedAmountCredits(context: Context): String =
        try {
            amount.toDouble().formattedCreditsLocalized(context)
        } catch (e: Exception) {
            "N/A"
        }

    companion object {

        fun fromJSONObject(jsonObj: JSONObject): UbiTopUpTransaction {
            val invoiceId = jsonObj.optString("invoice_id") ?: ""
            val amount = jsonObj.optString("amount") ?: ""
            // The status and bank id are mapped from their raw strings by the UbiInvoice types'
            // own fromRaw methods.
            val invoiceStatus = UbiInvoice.InvoiceStatus.fromRaw(jsonObj.optString("invoice_status"))
            val bankId = UbiInvoice.BankId.fromRaw(jsonObj.optString("bank_id"))
            val tradeId = jsonObj.optString("trade_id") ?: ""
            val tradeToken = jsonObj.optString("trade_token") ?: ""
            // Dates are parsed only when the JSON value is a string. A null or numeric value
            // leaves the date null.
            val createdAt = (jsonObj.tryGet("created_at") as? String)?.let { UbiParseDate(it) }
            val paidAt = (jsonObj.tryGet("paid_at") as? String)?.let { UbiParseDate(it) }
            val userId = jsonObj.optString("user_id") ?: ""
            val userType = jsonObj.optString("user_type") ?: ""
            return UbiTopUpTransaction(
                amount,
                bankId,
                createdAt,
                invoiceId,
                invoiceStatus,
                paidAt,
                tradeId,
                tradeToken,
                userId,
                userType,
                TransactionDescription.fromRaw(
                    jsonObj.optString("description") ?: ""
                )
            )
        }

        /**
         * JSONException can only come from array.get, and the indices stay within the array's
         * length.
         */
        @Throws(JSONException::class)
        private fun fromJSONArray(array: JSONArray?): List<UbiTopUpTransaction> {
            // A missing transactions array gives an empty list rather than an error.
            if (array == null) return emptyList()
            // Elements that are not JSON objects are skipped. The list from map is discarded,
            // because items are added to result as a side effect.
            return arrayListOf<UbiTopUpTransaction>().also { result ->
                (0 until array.length()).map {
                    (array.get(it) as? JSONObject)?.let { result.add(fromJSONObject(it)) }
                }
            }.toList()
        }

        // Keeps non-pending top-ups made through the listed payment channels, newest first.
        @Throws(UbiError.InvalidURL::class, IOException::class, JSONException::class)
        fun listAppleTransactions(context: Context): List<UbiTopUpTransaction> =
            fromJSONArray(
                UbiRemoteService.singleton.listTopUpTransactions(context).transactions
            )
                .asSequence()
                .filter {
                    (it.bankId is UbiInvoice.BankId.Alipay_App ||
                            it.bankId is UbiInvoice.BankId.WechatApp ||
                            it.bankId is UbiInvoice.BankId.Stripe ||
                            it.bankId is UbiInvoice.BankId.Paypal) &&
                            it.invoiceStatus !is UbiInvoice.InvoiceStatus.Pending
                }
                .sortedByDescending { it.createdAt }
                .toList()
    }
}

// convert the array into array of grouped map

fun List<UbiTopUpTransaction>.getGroupByMonth(): Map<Date, List<UbiTopUpTransaction>> {
    // The map keeps months in the order they are first seen, and each month's list keeps input
    // order. So a list sorted newest first stays newest first in every bucket.
    val groupedTransactionsByMonth = mutableMapOf<Date, MutableList<UbiTopUpTransaction>>()

    forEach { transaction ->
        val keyDate = (transaction.createdAt ?: return@forEach).startDayOfMonth
        // Transactions without createdAt were skipped above. getOrPut creates a month's list the
        // first time that month appears.
        groupedTransactionsByMonth
            .getOrPut(keyDate) {
                mutableListOf()
            }
            .add(transaction)
    }

    return groupedTransactionsByMonth
}
