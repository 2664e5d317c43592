/*
 * Opens the WeChat binding provider and, on Submit, saves its result to the photo album under a
 * loading indicator, waits 500 ms and shows a saved snack. A non-Submit result ends quietly as
 * UserCancelled, and other failures show an error dialog.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider.UbiWechatBindingProviderState
import com.melrorio.android.iotconsole.extensions.image.writeToPhotoAlbum
import com.melrorio.android.iotconsole.services.error.UbiError

import kotlinx.coroutines.delay

internal class UbiAccountProfileViewOnClickWechat constructor(
    private val wechatBindingProviderState: UbiWechatBindingProviderState,
    private val context: Context)
{

    suspend operator fun invoke() {
        try {
            val result = wechatBindingProviderState.open()
            if(result !is UbiWechatBindingProviderState.Result.Submit) {
                throw UbiError.UserCancelled
            }

            // The inner finally hides loading even when saving fails, and the outer catch then
            // shows the error.
            try {
                val dispatcher = UbiApp.singleton.dialogEventDispatcher
                dispatcher.showLoading()

                result.result.writeToPhotoAlbum()
                delay(500)
                UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Account_Wechat_QRCode_Saved))
            } finally {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            }
        }
        catch (e: Exception) {
            if(e !is UbiError.UserCancelled) {
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            }
        }
    }
}
