/*
 * Sends finance requests for the current server: listing top-up records and starting Alipay or
 * WeChat Pay top-ups. Each function builds a service URL from UbiServer.current, appends its query
 * parameters and rejects the string with UbiError.InvalidURL if isValidURL fails. It then opens an
 * HttpURLConnection and sets the method and headers. Next it gets the data from
 * ubiSessionForRequest, passes the connection, URL and data to CheckHttpStatusCode, and wraps the
 * data in the matching UbiRemoteServiceResponse type.
 */
package com.melrorio.android.iotconsole.services.remote.finance

import android.content.Context
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.extensions.string.isValidURL
import com.melrorio.android.iotconsole.extensions.ubiSessionForRequest
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.CheckHttpStatusCode
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.UbiRemoteServiceResponse
import com.melrorio.android.iotconsole.services.utils.AppEnvironment
import com.melrorio.android.iotconsole.services.utils.ULog
import com.melrorio.android.iotconsole.services.utils.env
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Requests top-up records 50 per page with GET; the query ends in "&itemsPerPage=50&sandbox=true"
 * when env is Development and in "&itemsPerPage=50" otherwise.
 */
@Throws(UbiError.InvalidURL::class, IOException::class)
internal fun UbiRemoteService.listTopUpTransactions(context: Context): UbiRemoteServiceResponse.ListTopUpTransactions {
    ULog("Requesting listTopUpTransactions...")
    // Development builds query the sandbox records
    val urlString = UbiServer.current(context)
        .makeServiceUrl("finance/topup_records", UbiRemoteService.TOKEN) + "&itemsPerPage=50"+
            if (env(context) == AppEnvironment.Development) "&sandbox=true" else ""
    // Validation runs before URL() is built, so a bad string fails here as UbiError.InvalidURL.
    if (!urlString.isValidURL())
        throw UbiError.InvalidURL


    ULog(urlString)
    ULog("Requesting listTopUpTransactions...:${urlString}")
    val url = URL(urlString)


    // Inside with, the connection is the receiver, so requestMethod and the headers are set on it
    // before ubiSessionForRequest gets it.
    with(url.openConnection() as HttpURLConnection) {
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")

        val data = ubiSessionForRequest(this)
        ULog("Requesting listTopUpTransactions...:${data}")
        // The status check runs after the data has been obtained and gets both the URL and that
        // data.
        CheckHttpStatusCode(this, url, data)
        return UbiRemoteServiceResponse.ListTopUpTransactions(data)
    }
}

/**
 * Starts a top-up with bank_id=alipay-app, putting amount and userId into the query exactly as
 * passed in.
 */
internal fun UbiRemoteService.alipayTopUp(
    context: Context,
    userId: String,
    amount: String
): UbiRemoteServiceResponse.AlipayTopUp {
    ULog("Requesting alipayTopUp...")
    val urlString = UbiServer.current(context)
        .makeServiceUrl("finance/topup", UbiRemoteService.TOKEN) + "&bank_id=alipay-app&amount=${amount}&user_id=${userId}"
    if (!urlString.isValidURL())
        throw UbiError.InvalidURL


    ULog(urlString)
    val url = URL(urlString)


    with(url.openConnection() as HttpURLConnection) {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        setRequestProperty("Accept", "application/json")

        val data = ubiSessionForRequest(this)
        CheckHttpStatusCode(this, url, data)
        return UbiRemoteServiceResponse.AlipayTopUp(data)
    }
}

/**
 * Matches alipayTopUp except for bank_id=wechat-app and the response type, and unlike the other
 * two it is not internal.
 */
fun UbiRemoteService.wechatpayTopUp(context: Context,userId:String,amount:String):UbiRemoteServiceResponse.WechatPayTopUp{
    ULog("Requesting wechatpayTopUp...")
    val urlString = UbiServer.current(context)
        .makeServiceUrl("finance/topup", UbiRemoteService.TOKEN) + "&bank_id=wechat-app&amount=${amount}&user_id=${userId}"
    if (!urlString.isValidURL())
        throw UbiError.InvalidURL
    ULog("wechatpay:${urlString}")
    val url = URL(urlString)
    with(url.openConnection() as HttpURLConnection) {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
        setRequestProperty("Accept", "application/json")

        val data = ubiSessionForRequest(this)
        ULog("wechatpay:data:${data}")
        CheckHttpStatusCode(this, url, data)
        return UbiRemoteServiceResponse.WechatPayTopUp(data)
    }
}
