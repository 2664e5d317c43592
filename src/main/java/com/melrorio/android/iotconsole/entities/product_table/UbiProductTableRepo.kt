/*
 * Fetches the product table through the remote service singleton, from specifiedUrl when one is
 * given, and parses the response; any exception from fromJSONObject reaches the caller.
 */
package com.melrorio.android.iotconsole.entities.product_table

import android.content.Context
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.product.getProductTable

fun UbiProductTable.Companion.get(
        context: Context,
        specifiedUrl: String? = null,
): UbiProductTable
{
    val resp    = UbiRemoteService.singleton.getProductTable(context, specifiedUrl)
    val json    = resp.parsedResp
    val table   = UbiProductTable.fromJSONObject(json)

    return table
}
