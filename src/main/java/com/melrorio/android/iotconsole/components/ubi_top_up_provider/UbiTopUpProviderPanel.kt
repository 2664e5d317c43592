/*
 * Shows a bottom-anchored top-up dialog where the user types a whole-number amount, picks one of
 * two payment methods and starts a payment. The Top Up button launches goAhead, which ignores an
 * empty amount and otherwise asks UbiIAPService for order data off the main thread. That data then
 * goes either to the Alipay PayTask on a separate thread or to the WeChat SDK. Problems the WeChat
 * path detects are reported through onSubmit with an empty payment method, and Alipay results
 * return through the main looper to handleAliPayResult. While the dialog is composed, a
 * non-exported broadcast receiver is registered for the pay-message action and removed on dispose.
 */
package com.melrorio.android.iotconsole.components.ubi_top_up_provider

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.content.ContextCompat
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.extensions.FormatBalanceCreditsLocalizedAndEmphasized
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.in_app_purchase.UbiIAPService
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UbiTopUpProviderPanel(
    dismissOnClickOutside: Boolean = true,
    activity: Activity,
    onClickDismiss: () -> Unit,
    onSubmit: (paymentMethod: String, comment: String) -> Unit,
) {
    // Index 0 is the default selection, so the dialog opens with "wechatPay" chosen; goAhead
    // compares against these exact strings.
    val paymentMethods = listOf<String>("wechatPay", "alipay")
    // Destructures the state into its current value and its setter, so the Button lambda captures
    // the selection as of the latest recomposition.
    val (selectedPaymentMethod, onPaymentMethodSelected) = remember { mutableStateOf(paymentMethods[0]) }
    // Kept as a MutableState rather than a plain String so goAhead reads the text at tap time,
    // starting from "100".
    val amount = remember { mutableStateOf("100") }

    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Main-looper handler that the Alipay path uses to get its result off the worker thread.
    val mainHandler = Handler(Looper.getMainLooper())

    val dialogAnimateState = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        dialogAnimateState.value = true
    }

    // region Payment Result Broadcast
    val paymentResultMessage = remember { mutableStateOf("") }

    // A new receiver object is built on every recomposition with the current onSubmit and context,
    // and rememberUpdatedState always holds the newest one.
    val receiver = rememberUpdatedState(newValue = PaymentResultReceiver(onSubmit, context, paymentResultMessage))
    // Keyed on context only, so registration happens once per context; if the context changes, the
    // old receiver is unregistered before a new one is registered.
    DisposableEffect(context) {
        val filter = IntentFilter("com.melroRio.android.iotConsole.WE_CHAT_PAY_MESSAGE")
        // The receiver registered here is the one unregistered on dispose
        val registeredReceiver = receiver.value
        // From API 33 the platform overload takes the export flag directly; below that,
        // ContextCompat applies RECEIVER_NOT_EXPORTED, so only broadcasts from this app reach the
        // receiver at any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver.value, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(
                context,
                receiver.value,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // Unregistering the captured instance matters because receiver.value may point at a newer
        // object by the time the dialog leaves composition.
        onDispose {
            context.unregisterReceiver(registeredReceiver)
        }
    }
    // endregion

    val animateScope = rememberCoroutineScope()

    // Drops every non-digit, so "1,2a3" becomes "123" and a pasted "abc" becomes "", which goAhead
    // treats as nothing to pay.
    val integerOnlyFormatter: (String) -> String = { it.filter { char -> char.isDigit() } }

    // Runs onClickDismiss in a coroutine of animateScope; the Deferred from async is not kept or
    // awaited.
    fun onClickDismissWithAnim() {
        animateScope.async {
            onClickDismiss()
        }
    }

    // Back press and, when dismissOnClickOutside is true, taps outside both go through
    // onClickDismissWithAnim, while the title bar calls onClickDismiss directly.
    Dialog(
        onDismissRequest = ::onClickDismissWithAnim,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
        )
    ) {

        // Anchor the dialog window to the bottom of the screen
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)

        // Sheet height is 80% of the screen height in dp, truncated: an 812dp screen gives 649.
        val sh = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = MaterialTheme.colors.background,
                    shape = RoundedCornerShape(16.dp, 16.dp, 0.dp, 0.dp)
                )
                .height(sh.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // Fills the fixed-height sheet, so the content starts at the top even though the outer
            // column arranges to the bottom.
            Column(
                modifier = Modifier
                    .fillMaxSize()
            ) {

                TitleBar(onClickDismiss = onClickDismiss)

                Spacer(modifier = Modifier.height(8.dp))

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                ) {
                    val textFieldColors = TextFieldDefaults.textFieldColors(
                        textColor = UbiAppStyle.styleSheet.melroRioTextColor,
                        backgroundColor = Color.Transparent,
                        cursorColor = colorResource(id = R.color.melroRioBlueColor),
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent
                    )

                    // The amount field writes only filtered text back to state, so amount.value
                    // never holds non-digits.
                    PageHelper.BuildInfoListSection {
                        TextField(
                            value = amount.value,
                            onValueChange = { amount.value = integerOnlyFormatter(it) },
                            colors = textFieldColors
                        )
                    }

                    Spacer(modifier = Modifier.size(12.dp))

                    PageHelper.BuildInfoListSection {
                        UbiTopUpProviderRadioOptions(
                            radioOptions = paymentMethods,
                            selectedOption = selectedPaymentMethod,
                            onOptionSelected = onPaymentMethodSelected,
                        )
                    }


                    // Each tap starts a new coroutine in the composition scope and passes the
                    // amount state itself, not a snapshot of its text.
                    Button(
                        onClick = {
                            scope.launch {
                                // The same scope is passed on so the Alipay path can launch its
                                // result handling after leaving its worker thread.
                                goAhead(
                                    inputText = amount,
                                    selectedPaymentMethod = selectedPaymentMethod,
                                    context = context,
                                    activity = activity,
                                    mainHandler = mainHandler,
                                    scope = scope,
                                    onSubmit = onSubmit
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp, bottom = 12.dp)
                            .height(48.dp),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = colorResource(
                                id = R.color.melroRioBlueColor
                            ),
                            contentColor = Color(0xFFFFFFFF)
                        )
                    ) {
                        Text(text = "Top Up")
                    }

                    Column {
                        // Terms link sits below the Top Up button inside the padded column.
                        TopUpTerms()
                    }

                }
            }
        }
    }

}

@Composable
fun TopUpTerms() {

    // Scope is tied to this composable, so a pending openWebCreditTerms call is cancelled if the
    // row leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The terms text is inserted into the agreement sentence, and the whole sentence is the
        // click target.
        Text(
            text = stringResource(
                R.string.Account_TopUp_AgreeWith,
                stringResource(R.string.Account_TopUp_Terms)
            ),
            modifier = Modifier
                .clickable {
                    scope.launch { openWebCreditTerms(context) }
                },
            style = UbiAppStyle.styleSheet.textStyleClickable.plus(
                TextStyle(
                    color = colorResource(id = R.color.melroRioBlueColor),
                    fontSize = 16.sp
                )
            )
        )
    }
}

@Composable
fun TitleBar(onClickDismiss: () -> Unit) {
    // Both the title row's own pointer handler and the lambda passed as UbiRoundDivider's last
    // argument lead to onClickDismiss.
    UbiRoundDivider(
        mode = UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        colorResource(id = R.color.melroRioPrimaryColor)
                    )
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // No awaitFirstDown comes first, so the wait is for the currently pressed
                        // pointers to lift.
                        awaitPointerEventScope {
                            // A released press calls onClickDismiss; a cancelled gesture returns
                            // null and nothing happens.
                            waitForUpOrCancellation()?.let {
                                onClickDismiss()
                            }
                        }
                    },
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = stringResource(id = R.string.Account_TopUp),
                    color = MaterialTheme.colors.primaryVariant,
                    fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }, { onClickDismiss() }
    )
}

@Composable
fun AccountBalance() {
    // Collects the shared account flow, so the balance recomposes whenever the signed-in account
    // changes.
    val currentAccount = UbiAuthService.shared().currentAccount.collectAsState().value
    // The Elvis branch runs only when there is no current account, showing "N/A" instead of a
    // balance.
    currentAccount?.let { it.balance.FormatBalanceCreditsLocalizedAndEmphasized() }
        ?: Text(text = "N/A")
}

/**
 * An empty amount does nothing; "alipay" takes the Alipay path, and every other value, including
 * "wechatPay", takes the WeChat path.
 */
internal suspend fun goAhead(
    inputText: MutableState<String>,
    selectedPaymentMethod: String,
    context: Context,
    activity: Activity,
    mainHandler: Handler,
    scope: CoroutineScope,
    onSubmit: (paymentMethod: String, comment: String) -> Unit
) {
    if (inputText.value != "") {
        if (selectedPaymentMethod == "alipay") goAheadAliPay(
            context = context,
            activity = activity,
            mainHandler = mainHandler,
            scope = scope,
            onSubmit = onSubmit, amount = inputText.value
        )
        else goAheadWechatPay(
            context = context,
            onSubmit = onSubmit, amount = inputText.value
        )
    }
}

private suspend fun goAheadAliPay(
    context: Context,
    activity: Activity,
    mainHandler: Handler,
    scope: CoroutineScope,
    onSubmit: (paymentMethod: String, comment: String) -> Unit,
    amount: String
) {
    // Any exception thrown while fetching order data or starting the payment ends this call with
    // no message to the user.
    try {

        val currentAccount = UbiAuthService.shared().currentAccount
        // The user id is read inside the IO block, so with no signed-in account the service is
        // never called and authResult is null.
        val authResult = withContext(Dispatchers.IO) {
            currentAccount.value?.userId?.let {
                UbiIAPService.singleton.alipayTopUp(context, it, amount)
            }
        }

        // A null order string, whether from no user or from the service, silently skips payment.
        if (authResult != null) {
            val runnable = Runnable {
                // payV2 returns its result synchronously, which is why it runs on a new Thread
                // rather than in the calling coroutine.
                val paymentResult = PayTask(activity).payV2(authResult, true)

                // The result is handed back to the main looper before handleAliPayResult is
                // launched, so onSubmit and any state it touches are reached from the main thread.
                mainHandler.post {
                    scope.launch {
                        handleAliPayResult(paymentResult, onSubmit, context)
                    }
                }
            }
            // The thread is started and not joined, so goAheadAliPay returns before payment
            // completes.
            Thread(runnable).start()

        }

    } catch (e: Exception) {
    }

}

private suspend fun goAheadWechatPay(
    context: Context,
    onSubmit: (paymentMethod: String, comment: String) -> Unit,
    amount: String
) {
    try {
        val currentAccount = UbiAuthService.shared().currentAccount
        // Same pattern as the Alipay path: no user id means no service call and a null authModel.
        val authModel = withContext(Dispatchers.IO) {
            currentAccount.value?.userId?.let {
                UbiIAPService.singleton.wechatpayTopUp(
                    context,
                    it, amount
                )
            }
        }

        // Order data is positional, and all six slots must be non-null or the method ends without
        // contacting WeChat or calling onSubmit.
        val app_id = authModel?.get(2) // app_id
        val partner_id = authModel?.get(1) // partner_id
        val prepareid = authModel?.get(0) // prepay_id
        val timestamp = authModel?.get(3) // timestamp
        val noncestr = authModel?.get(4) // nonce_str
        val paymentSign = authModel?.get(5) // paymentSign

        if (app_id != null && partner_id != null && prepareid != null && timestamp != null && noncestr != null && paymentSign != null) {
            val wxPayReq = PayReq()

            // region WeiXinPay
            wxPayReq.appId = app_id
            wxPayReq.partnerId = partner_id
            wxPayReq.prepayId = prepareid
            wxPayReq.packageValue = "Sign=WXPay"
            wxPayReq.nonceStr = noncestr
            wxPayReq.timeStamp = timestamp
            wxPayReq.sign = paymentSign
            // endregion

            val wxapi = WXAPIFactory.createWXAPI(context, app_id, true)
            // The SDK instance is registered with the returned app id before any request is sent.
            val res = wxapi.registerApp(app_id)

            // region WeiXinPay
            if (res) {
                if (!wxapi.sendReq(wxPayReq)) {
                    val message = context.getString(
                        R.string.Account_TopUp_Failed_Wechat_Not_Installed
                    )
                    // An empty payment method marks this onSubmit call as a failure report
                    // carrying only a message.
                    onSubmit("", message)
                }
            } else {
                val message = context.getString(
                    R.string.Account_TopUp_Failed_Wechat_Not_Installed
                )
                onSubmit("", message)
            }
            // endregion
        }

    } catch (e: Exception) {
    }
}

/**
 * Splits on commas, strips "{" and returns the trimmed text after the last "=" of the first piece
 * starting with "resultStatus". For example, "{resultStatus=abc, memo=x}" gives "abc".
 */
internal fun getAliPayResultStatus(paymentResult: String): String {
    paymentResult.split(",").forEach { content ->
        if (content.replace("{", "").startsWith("resultStatus")) {
            return content.split("=")
                .last()
                .trim()
        }
    }
    // Reached for empty input or when no piece starts with "resultStatus", so callers get ""
    // rather than null.
    return ""
}
