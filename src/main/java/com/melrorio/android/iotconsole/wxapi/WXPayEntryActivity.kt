/*
 * Receives WeChat SDK result intents and relays payment results to the app as a package-scoped
 * broadcast. onCreate builds the IWXAPI and hands it the launching intent, onNewIntent does the
 * same for later intents, and the SDK then calls onReq or onResp.
 */
package com.melrorio.android.iotconsole.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    companion object {
        const val APP_ID = "YOUR_WECHAT_APP_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, APP_ID)

        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }


    override fun onResp(resp: BaseResp) {
        // Only payment responses are forwarded and close the activity; other response types leave
        // it open.
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            resp as PayResp
            try {
                @Suppress("RedundantSuppression")
                val errorCode = resp.errCode
                val intent = Intent("com.melroRio.android.iotConsole.WE_CHAT_PAY_MESSAGE")
                intent.setPackage(packageName)
                // The numeric SDK error code is sent as a string under "paymentSuccess", so
                // receivers must parse it.
                intent.putExtra("paymentSuccess", errorCode.toString())
                sendBroadcast(intent)
            } catch (e: Exception) {

            }
            finish()
        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent consistent with the one just handled.
        setIntent(intent)
        api.handleIntent(intent, this)
    }
}
