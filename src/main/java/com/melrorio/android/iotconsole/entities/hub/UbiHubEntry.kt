/*
 * Holds a hub entry: a serial, a product id, an optional channel id and name, and the raw JSON it
 * came from. fromJSONObject is the single parsing path. fromChannel and fromQRCode first build a
 * JSONObject from their source and then pass it through fromJSONObject, so the same required-field
 * checks apply to them. asJSONObject writes the fields back into a new JSONObject.
 */
package com.melrorio.android.iotconsole.entities.hub

import android.content.Context

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.product.UbiProductId
import com.melrorio.android.iotconsole.entities.product.UbiQRCode
import com.melrorio.android.iotconsole.services.error.UbiError

import org.json.JSONObject

data class UbiHubEntry(
        val raw: JSONObject,
        val serial: String,
        val productId: UbiProductId,
        val channelId: String?,
        val channelName: String?
) {
    /**
     * The put call for channel_id is made even when channelId is null, and org.json removes a key
     * given a null value, so null leaves no channel_id. channel_name is added only when it is
     * non-null.
     */
    val asJSONObject: JSONObject get() = JSONObject().also {
        it.put("serial", serial)
        it.put("product_id", productId.raw)
        it.put("channel_id", channelId)
        channelName?.let { channelName -> it.put("channel_name", channelName) }
    }


    companion object {
        fun fromJSONObject(raw: JSONObject): UbiHubEntry {
            // serial and product_id are required: getString throws on a missing key, and that is
            // turned into UbiError.InvalidParams.
            val serial = try {
                raw.getString("serial")
            } catch (e: Exception) {
                throw UbiError.InvalidParams
            }
            val productId = try {
                raw.getString("product_id")
            } catch (e: Exception) {
                throw UbiError.InvalidParams
            }.let {
                UbiProductId(it)
            }
            val channelId = try {
                // optString returns an empty string for a missing key, so channelId and
                // channelName come out as "" rather than null when the key is absent.
                raw.optString("channel_id")
            } catch (e: Exception) {
                null
            }
            val channelName = try {
                raw.optString("channel_name")
            } catch (e: Exception) {
                null
            }
            return UbiHubEntry(raw, serial, productId, channelId, channelName)
        }

        fun fromChannel(channel: UbiChannel) =
                JSONObject().let {
                    it.put("serial", channel.fullSerial)
                    it.put("product_id", channel.productId)
                    it.put("channel_id", channel.channelId)
                    it.put("channel_name", channel.name)
                    fromJSONObject(it)
                }

        /**
         * No channel keys are set here, so the parsed entry gets empty channel id and name.
         * Resolving the product id needs the context.
         */
        fun fromQRCode(context: Context, qrcode: UbiQRCode) =
                JSONObject().let {
                    it.put("serial", qrcode.serialNumber)
                    it.put("product_id", qrcode.productId(context).raw)
                    fromJSONObject(it)
                }
    }
}
