/*
 * Forwards top-up requests to the shared remote service and reduces each response to the values
 * the payment step needs.
 */
package com.melrorio.android.iotconsole.services.in_app_purchase

import android.content.Context

import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.finance.alipayTopUp
import com.melrorio.android.iotconsole.services.remote.finance.wechatpayTopUp

class UbiIAPService {
    fun alipayTopUp(context: Context, userId: String, amount: String) =
        UbiRemoteService.singleton.alipayTopUp(context, userId, amount).alipayOrderStr

    fun wechatpayTopUp(context: Context, userId: String, amount: String) =
        UbiRemoteService.singleton.wechatpayTopUp(context, userId, amount).run {
            // The WeChat Pay fields come back as a positional list in this order, so callers must
            // read them by index.
            listOf(prepay_id, mchid, app_id, timestamp, noncestr, sign)
        }

    companion object {
        val singleton = UbiIAPService()
    }
}
