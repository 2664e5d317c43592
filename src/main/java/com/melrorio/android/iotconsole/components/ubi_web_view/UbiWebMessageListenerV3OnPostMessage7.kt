/*
 * Shows a native prompt that the web page asks for and sends the user's answer back to the page.
 * The page's JSON supplies the type, title, message, value and placeholder. The prompt's outcome
 * becomes a reply holding a response and a millisecond timestamp, which is posted on the message's
 * first port.
 */
package com.melrorio.android.iotconsole.components.ubi_web_view

import android.annotation.SuppressLint
import androidx.webkit.WebMessageCompat
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.PromptType
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.services.utils.ULog
import org.json.JSONObject
import java.util.Date

@SuppressLint("RequiresFeature")
suspend fun UbiWebMessageListenerV3.handlePromptMessage(h5Message: JSONObject, message: WebMessageCompat) {
    val result = try {
        // An unrecognised type string is left to PromptType.fromString. Any exception thrown here
        // or by open goes to the first catch block.
        val type = PromptType.fromString(h5Message.optString("type") ?: "")
        // Fall back to the app name when the title is missing or empty
        val title = (h5Message.optString("title") ?: context.getString(R.string.MelroRio)).let {
            if (it.isEmpty()) {
                context.getString(R.string.MelroRio)
            } else {
                it
            }
        }
        // The value open returns is the prompt's outcome, which is matched below against
        // Result.Submit.
        promptProviderState.open(
            type,
            title,
            h5Message.optString("message") ?: "",
            h5Message.optString("value") ?: "",
            h5Message.optString("placeholder") ?: "",
            context.getString(R.string.Submit)
        )
    } catch (e: Exception) {
        // If the prompt fails, the error is shown and no reply is posted, so the page gets no
        // answer at all.
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    }

    try {
        val data = JSONObject()

        when (result) {
            is UbiPromptProviderState.Result.Submit -> {
                // An empty submission is sent as JSON null, the same as any result that is not
                // Submit. For example, Submit("") gives {"response":null,"timestamp":...}.
                if (result.result.isEmpty()) {
                    data.put("response", JSONObject.NULL)
                } else {
                    data.put("response", result.result)
                }
            }

            else -> {
                data.put("response", JSONObject.NULL)
            }
        }

        data.put("timestamp", Date().time)

        ULog("UbiWebView:Prompt:$data")

        // Only the first transferred port gets the reply. If the message carries no ports, nothing
        // is sent and no error is raised.
        message.ports?.firstOrNull()?.postMessage(WebMessageCompat(data.toString()))
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        return
    }
}
