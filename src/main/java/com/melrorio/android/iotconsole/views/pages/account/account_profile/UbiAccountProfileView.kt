/*
 * Shows the account profile page and keeps it in step with UbiAuthService. On each composition it
 * copies the signed-in account and the push-key binding into the view's mutable state fields. It
 * then lays out three section boxes whose rows read those fields and call back into the click
 * handlers. Five file-level state flows hold the state objects of the prompt, binding-code,
 * WeChat-binding, cached-account and web-view providers; Compose collects them, passes them to the
 * row builders and composes each provider after the page column. The click handlers launch
 * coroutines in the composition's scope, and the account switch wraps its work in the app dialog
 * dispatcher's loading indicator.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_copy_button.UbiCopyButton
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProvider
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_section_box.UbiSectionBox
import com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider.UbiSendBindingCodeProvider
import com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider.UbiSendBindingCodeProviderState
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewModifier
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider.UbiWechatBindingProvider
import com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider.UbiWechatBindingProviderState
import com.melrorio.android.iotconsole.components.ubi_cached_account_provider.UbiCachedAccountProviderModifier
import com.melrorio.android.iotconsole.components.ubi_cached_account_provider.UbiCachedAccountProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.isEmailAvailable
import com.melrorio.android.iotconsole.entities.account.isMobileAvailable
import com.melrorio.android.iotconsole.services.apns.UbiPushService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * These are file-level, so one state object per provider exists for the whole process and every
 * UbiAccountProfileView instance shares it. Only read-only StateFlow views leave this file, and
 * nothing in this file replaces their values.
 */
private val ubiWebViewStateFlow = MutableStateFlow(UbiWebViewState())
internal val ubiWebViewState: StateFlow<UbiWebViewState> = ubiWebViewStateFlow.asStateFlow()

private val ubiPromptProviderStateFlow = MutableStateFlow(UbiPromptProviderState())
internal val ubiPromptProviderState: StateFlow<UbiPromptProviderState> = ubiPromptProviderStateFlow.asStateFlow()

private val ubiSendBindingCodeProviderStateFlow = MutableStateFlow(UbiSendBindingCodeProviderState())
internal val ubiSendBindingCodeProviderState: StateFlow<UbiSendBindingCodeProviderState> = ubiSendBindingCodeProviderStateFlow.asStateFlow()

private val ubiWechatBindingProviderStateFlow = MutableStateFlow(UbiWechatBindingProviderState())
internal val ubiWechatBindingProviderState: StateFlow<UbiWechatBindingProviderState> = ubiWechatBindingProviderStateFlow.asStateFlow()

private val ubiCachedAccountProviderStateFlow = MutableStateFlow(UbiCachedAccountProviderState())
internal val ubiCachedAccountProviderState: StateFlow<UbiCachedAccountProviderState> = ubiCachedAccountProviderStateFlow.asStateFlow()

class UbiAccountProfileView {
    // The display fields start as "-" and Compose overwrites them from the current account. They
    // are read through the view instance that is handed to UserIdRow, AccountSettingsRows and
    // AccountProfileButtons.
    internal val userId = mutableStateOf("-")
    internal val mobile = mutableStateOf("-")
    internal val email = mutableStateOf("-")
    internal val wechat = mutableStateOf("-")
    internal val isWechatBound = mutableStateOf(false)
    // pushKey and isPushKeyBound are recomputed from pushKeyBindingState on every composition,
    // whether or not an account is signed in.
    internal val pushKey = mutableStateOf("-")
    internal val isPushKeyBound = mutableStateOf(false)

    @Composable
    fun Compose(
        onNavigate: (String) -> Unit,
        onNavigateBack: () -> Unit
    ) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val scaffoldState = rememberScaffoldState()
        val localSettings = UbiAppLocalSettings.getInstance(context)
        // This remembered flag goes to AlphaChannelLauncher, AccountProfileButtons and, through
        // onClickSwitchAccount, SwitchAccountAction, so all of them share one MutableState.
        val isAlphaChannel = remember { mutableStateOf(false) }
        val accountState = UbiAuthService.shared().currentAccount.collectAsState()
        // A missing token becomes an empty string, and that empty string is what
        // AccountProfileButtons receives when the auth service holds no token.
        val token = UbiAuthService.shared().token ?: ""
        val pushKeyBindingState = UbiAuthService.shared().pushKeyBindingState.collectAsState()
        // When the binding is Bound, its pushKey is shown as it is. Otherwise the text is the
        // Account_PushKey_Unbound string in brackets followed by the local push key: with a local
        // key abc it reads "[<that string>]abc", and with no local key it ends in "-".
        this.pushKey.value = if (pushKeyBindingState.value is UbiAuthService.PushKeyBindingState.Bound)
            (pushKeyBindingState.value as UbiAuthService.PushKeyBindingState.Bound).pushKey
        else
            "[${context.getString(R.string.Account_PushKey_Unbound)}]${UbiPushService.singleton.pushKey.value ?: "-"}"
        this.isPushKeyBound.value = pushKeyBindingState.value is UbiAuthService.PushKeyBindingState.Bound

        // When no account is signed in this block is skipped, so the fields keep whatever they
        // last held, which is "-" at first.
        val account = accountState.value
        if (account != null) {
            // A null userId shows as "-".
            userId.value = account.userId ?: "-"
            // The mobile number is copied only when it is available and its text is not the
            // literal "null". Otherwise the field is reset to "-".
            if (account.isMobileAvailable && account.mobile != null && account.mobile.toString() != "null") {
                mobile.value = account.mobile.toString()
            } else {
                mobile.value = "-"
            }
            // Email follows the same rule as mobile: it must be available, not null and not the
            // text "null", or the field shows "-".
            if (account.isEmailAvailable && account.email != null && account.email.toString() != "null") {
                email.value = account.email.toString()
            } else {
                email.value = "-"
            }
            // isWechatBound follows whether the current account has a WeChat binding.
            if (account.openidWechat != null && account.openidWechat.toString() != "null") {
                wechat.value = account.openidWechat.toString()
                isWechatBound.value = true
            } else {
                wechat.value = "-"
                isWechatBound.value = false
            }
        }

        // These locals shadow the file-level flows of the same names, so below this point
        // ubiWebViewState and the others are Compose State objects, not StateFlows. Each
        // collection recomposes the page when a provider state object is replaced.
        val ubiWebViewState = ubiWebViewState.collectAsState()
        val ubiPromptProviderState = ubiPromptProviderState.collectAsState()
        val ubiSendBindingCodeProviderState = ubiSendBindingCodeProviderState.collectAsState()
        val ubiWechatBindingProviderState = ubiWechatBindingProviderState.collectAsState()
        val ubiCachedAccountProviderState = ubiCachedAccountProviderState.collectAsState()

        // Keyed on Unit, so the alpha-channel collector starts once each time this view enters
        // composition, not on every recomposition.
        LaunchedEffect(Unit) {
            // The launcher gets the composition's coroutine scope and the shared isAlphaChannel
            // flag.
            AlphaChannelLauncher(scope, localSettings, isAlphaChannel).launch()
        }
        // The provider composables are composed after the column inside the content slot. Each
        // gets the current value of its collected state, the same objects the click handlers call
        // open() on.
        Scaffold(
            scaffoldState = scaffoldState,
            topBar = {
                ProfileNavigationBar(onNavigateBack = onNavigateBack)
            },
            content = { innerPaddings ->
                Column(
                    modifier = Modifier
                        .padding(innerPaddings)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    UbiSectionBox {
                        UserIdRow(this@UbiAccountProfileView)
                    }
                    PageHelper.BuildInfoListSpacer()
                    UbiSectionBox {
                        AccountSettingsRows(
                            context,
                            this@UbiAccountProfileView,
                            scope,
                            accountState,
                            ubiPromptProviderState,
                            ubiSendBindingCodeProviderState,
                            ubiWechatBindingProviderState
                        )
                    }
                    PageHelper.BuildInfoListSpacer()
                    UbiSectionBox {
                        // AccountProfileButtons is a new class instance built on every
                        // composition, and Content() then emits its rows.
                        AccountProfileButtons(
                            this@UbiAccountProfileView,
                            scope,
                            context,
                            ubiCachedAccountProviderState,
                            onNavigate,
                            isAlphaChannel,
                            token,
                            ubiWebViewState
                        ).Content()
                    }
                }
                UbiPromptProvider(providerState = ubiPromptProviderState.value)
                UbiSendBindingCodeProvider(providerState = ubiSendBindingCodeProviderState.value)
                UbiWechatBindingProvider(providerState = ubiWechatBindingProviderState.value)
                UbiCachedAccountProviderModifier(providerState = ubiCachedAccountProviderState.value)
                UbiWebViewModifier(providerState = ubiWebViewState.value)
            }
        )
    }

    // This runs when the account picker returns RequestAdd, and it only navigates to the
    // add-cached-account route.
    private fun onClickAddCachedAccount(onNavigate: (String) -> Unit) {
        onNavigate(UbiNavRoute.ubiAddCachedAccount.route)
    }

    // Opens the cached-account picker and acts on its result. Submit switches to the picked
    // account unless it is the one already in use, RequestAdd navigates to the add page, and any
    // other result ends quietly as a cancellation. Errors other than UserCancelled hide the
    // loading indicator and show an error dialog. The finally block hides the indicator again on
    // every path, including the quiet ones.
    internal fun onClickSwitchAccount(
        scope: CoroutineScope,
        context: Context,
        ubiCachedAccountProviderState: State<UbiCachedAccountProviderState>,
        onNavigate: (String) -> Unit,
        isAlphaChannel: MutableState<Boolean>
    ) {
        scope.launch {
            try {
                // The picker title is the Account_Switch string, and the when branches on the
                // result that open returns.
                ubiCachedAccountProviderState.value.open(context.getString(R.string.Account_Switch)).let { it ->
                    when (it) {
                        is UbiCachedAccountProviderState.Result.Submit -> {
                            val cachedAccount = it.result.raw
                            val currentAccount = UbiAuthService.shared().currentAccount.value
                            val currentServer = UbiServer.current(context)
                            // Picking the account that is already active on the current server
                            // counts as a cancel. It throws UserCancelled before any loading is
                            // shown, so the catch stays silent.
                            if (cachedAccount.isEqualsTo(currentServer, currentAccount)) {
                                throw UbiError.UserCancelled
                            }
                            // The loading dialog is shown before the 500 ms pause and the
                            // switch, and the finally block below hides it on every path.
                            UbiApp.singleton.dialogEventDispatcher.showLoading()
                            delay(500L)
                            // The switch unbinds the current push key, stores the cached account's
                            // server and token and reloads the account; it runs on the IO
                            // dispatcher.
                            withContext(Dispatchers.IO) {
                                SwitchAccountAction(context, cachedAccount, isAlphaChannel).run()
                            }
                        }

                        is UbiCachedAccountProviderState.Result.RequestAdd -> { onClickAddCachedAccount(onNavigate) }
                        else -> { throw UbiError.UserCancelled }
                    }
                }
            } catch (ex: Exception) {
                // UserCancelled is the quiet exit taken by the equal-account and other-result
                // paths. Every other exception reaches the error dialog, with loading hidden
                // first; finally then calls hideLoading a second time.
                if (ex !is UbiError.UserCancelled) {
                    UbiApp.singleton.dialogEventDispatcher.hideLoading()
                    UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
                }
            } finally {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            }
        }
    }

    // Builds one label/value row: the label, an optional help button, the value pushed right and
    // cut to one line with an ellipsis, then an optional copy button and chevron. A divider
    // follows unless bottomBorderVisible is false. A null value shows "-", while the default ""
    // shows nothing.
    @Composable
    fun BuildRow(
        label: String,
        labelColor: Color = MaterialTheme.colors.secondary,
        value: String? = "",
        valueColor: Color = UbiAppStyle.styleSheet.melroRioTextColor,
        description: String? = "",
        bottomBorderVisible: Boolean = true,
        allowedCopy: Boolean = false,
        actionEnabled: Boolean = true,
        action: (() -> Unit)? = null
    ) {
        // The lambda is remembered per actionEnabled and action, so a new one is built only when
        // either changes. The enabled check inside repeats the clickable flag, and a null action
        // makes a click do nothing.
        val clickAction = remember(
            actionEnabled, action
        ) { { if (actionEnabled) action?.invoke() } }
        // Together with indication = null below, this means clicks show no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = actionEnabled,
                    onClick = clickAction,
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                label,
                color = labelColor,
                fontSize = 16.sp,
            )
            // The help button appears only for a description that is neither null nor empty, and
            // its title is the row label.
            if (description != "" && description != null) {
                UbiHelpButton(
                    title = label,
                    content = HelpButtonContent.Text(description)
                )
            }
            // This spacer uses padding only, giving a 5 dp gap after the label or help button.
            Spacer(modifier = Modifier.padding(end = 5.dp))
            // weight(1f) lets the value take all the width left over. The inner End arrangement
            // then right-aligns it, and long text is ellipsized instead of pushing out the copy
            // button and chevron.
            Box(modifier = Modifier
                .weight(1f)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        value ?: "-",
                        color = valueColor,
                        fontSize = 16.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
            Box {
                if (allowedCopy) {
                    // The copy button gets the raw value, which may be null or empty, not the "-"
                    // shown for null.
                    UbiCopyButton(value)
                }
                // The chevron is drawn only when the row has an action and actionEnabled is true,
                // the same condition under which a click runs it.
                if (action != null && actionEnabled) {
                    Icon(
                        painter = painterResource(id = R.drawable.chevron_forward),
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .padding(start = 4.dp),
                        tint = MaterialTheme.colors.secondary
                    )
                }
            }
        }
        if (bottomBorderVisible) {
            Divider()
        }
    }

    // Launches the delete-account page with the token and the web-view state. The token may be
    // empty when the auth service held none.
    internal fun onClickDeleteAccount(
        context: Context,
        scope: CoroutineScope,
        token: String,
        webViewState: UbiWebViewState
    ) {
        scope.launch {
            OpenDeleteAccountPage(context, token, webViewState).run()
        }
    }

    internal fun onClickMobile(
        context: Context,
        scope: CoroutineScope,
        account: UbiAccount?,
        promptProviderState: UbiPromptProviderState,
        sendBindingCodeProviderState: UbiSendBindingCodeProviderState
    ) {
        // The call is qualified with the package so it reaches the package-level onClickMobile,
        // whose parameters start with the account, rather than this member of the same name.
        scope.launch {
            // Number prompt, then the binding code, then the bind request.
            com.melrorio.android.iotconsole.views.pages.account.account_profile.onClickMobile(
                account, context, promptProviderState, sendBindingCodeProviderState
            )
        }
    }

    internal fun onClickEmail(
        context: Context,
        scope: CoroutineScope,
        account: UbiAccount?,
        promptProviderState: UbiPromptProviderState,
        sendBindingCodeProviderState: UbiSendBindingCodeProviderState
    ) {
        scope.launch {
            // onClickEmailLambda takes the same arguments as the package-level mobile handler,
            // with the account first.
            onClickEmailLambda(account, context, promptProviderState, sendBindingCodeProviderState)
        }
    }

    internal fun onClickWechat(
        context: Context,
        scope: CoroutineScope,
        wechatBindingProviderState: UbiWechatBindingProviderState
    ) {
        scope.launch {
            // A new handler object is built for each click and run through its operator invoke.
            UbiAccountProfileViewOnClickWechat(wechatBindingProviderState, context)()
        }
    }

}
