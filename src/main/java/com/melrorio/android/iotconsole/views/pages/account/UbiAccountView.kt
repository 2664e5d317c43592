/*
 * The Me tab and the suspend actions behind its buttons. UbiAccountView keeps the page's state in
 * remembered holders: the account, the collected plan, the unread count, the alpha-channel flag,
 * and the picker and top-up provider states. It also starts the load effects and passes all of
 * this down to UbiAccountViewContent inside a pull-refresh box. The account is one shared
 * MutableState that the composables read and the actions write, so an update from an action
 * redraws the tab. The actions run on the caller's coroutine, move network work to Dispatchers.IO
 * and report failures through UbiApp's dialog dispatcher. They stay silent on
 * UbiError.UserCancelled.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiAccountAvatarView
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.UbiTopUpProviderState
import com.melrorio.android.iotconsole.entities.account.Empty
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.computedLabel
import com.melrorio.android.iotconsole.entities.account.saveAvatar
import com.melrorio.android.iotconsole.extensions.findActivity
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Me tab: holds the page state and the provider states, loads the account when the tab opens
 * and on pull-to-refresh, and shows UbiAccountViewContent.
 */
@Composable
fun UbiAccountView(
    modifier: Modifier = Modifier,
    onNavigate: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val appLocalSettings = UbiAppLocalSettings.getInstance(context)
    // The account is seeded once, from the service's current account or UbiAccount.Empty when that
    // is null. After that, only code that is handed this state changes it.
    val account = remember {
        mutableStateOf(UbiAuthService.shared().currentAccount.value ?: UbiAccount.Empty)
    }
    // collectAsState keeps the plan in step with the service's flow for as long as the view is
    // composed.
    val accountPlan = UbiAuthService.shared().accountPlan.collectAsState()
    // The unread count stays null until the first value is collected below.
    val accountMessagesUnread = remember { mutableStateOf<Int?>(null) }
    // The flag is seeded from the local settings, and AlphaChannelEffect is then given this same
    // holder.
    val isAlphaChannel = remember { mutableStateOf(appLocalSettings.isAlphaChannel.value) }
    val imageOrPhotoPickerState = remember { mutableStateOf(UbiImageOrPhotoPickerState()) }
    val topUpProviderState = remember { mutableStateOf(UbiTopUpProviderState()) }

    // Each LaunchedEffect(Unit) starts once, when the view enters composition, and is cancelled
    // when it leaves. The three effects run as separate coroutines.
    LaunchedEffect(Unit) {
        LoadAccountEffect(context, account)(this)
    }
    LaunchedEffect(Unit) {
        AlphaChannelEffect(appLocalSettings, isAlphaChannel)(this)
    }
    LaunchedEffect(Unit) {
        // collect stays suspended for the effect's lifetime and copies each new count into the
        // state.
        UbiAuthService.shared().accountMessagesUnread.collect { accountMessagesUnread.value = it }
    }

    Box(modifier) {
        // Pull-to-refresh does not restart the effect. It runs the account load through
        // LoadAccountLauncher in the remembered scope and passes on the argument the refresh box
        // supplies.
        PageHelper.BuildPullRefreshBox(
            onRefresh = { LoadAccountLauncher(scope, context, account)(it) }
        ) {
            UbiAccountViewContent(
                context = context,
                account = account,
                scope = scope,
                imageOrPhotoPickerState = imageOrPhotoPickerState,
                onNavigate = onNavigate,
                accountPlan = accountPlan,
                topUpProviderState = topUpProviderState,
                accountMessagesUnread = accountMessagesUnread,
                isAlphaChannel = isAlphaChannel,
            )
        }
    }
}

/**
 * Avatar card of the Me tab: the account avatar with its update button, and the account label.
 */
@Composable
internal fun BuildAvatarBoxView(
    account: MutableState<UbiAccount>,
    scope: CoroutineScope,
    context: Context,
    imageOrPhotoPickerState: State<UbiImageOrPhotoPickerState>
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The 72 dp box and the 72 given to the avatar view use the same size.
        Box(Modifier.size(72.dp)) {
            UbiAccountAvatarView(72, account.value)
        }
        Button(
            onClick = {
                scope.launch {
                    // Launching in the passed scope lets the click handler return at once, and the
                    // change keeps running across recompositions.
                    changeAvatarAction(context, imageOrPhotoPickerState, account)
                }
            },
            elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = Color.Transparent,
                contentColor = colorResource(id = R.color.melroRioBlueColor)
            ),
            content = ComposableSingletonsUbiAccountView.`lambda-1`
        )
        // A long label is cut to a single line ending in an ellipsis.
        Text(
            account.value.computedLabel,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(fontSize = 16.sp),
        )
    }
}

/**
 * Picks an image, uploads it as the account avatar and reloads the account so the new avatar shows.
 */
internal suspend fun onClickChangeAvatar(
    context: Context,
    imageOrPhotoPickerState: State<UbiImageOrPhotoPickerState>,
    account: MutableState<UbiAccount>
) {
    try {
        // open() suspends until the picker returns. Every result other than Submit or Error counts
        // as a cancel.
        when (val result = imageOrPhotoPickerState.value.open()) {
            is UbiImageOrPhotoPickerState.Result.Submit -> {
                // The loading dialog is shown only after an image has been submitted, so a cancel
                // never shows it.
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                // The avatar is saved and the account reloaded on the IO dispatcher. The reloaded
                // account replaces the state only when it is not null, and the success snack is
                // shown either way.
                val reloaded = withContext(Dispatchers.IO) {
                    account.value.saveAvatar(context, result.bitmap)
                    UbiAuthService.shared().reloadAccountInfo(context)
                }
                reloaded?.let { account.value = it }
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                UbiApp.singleton.dialogEventDispatcher.showSnack(
                    context.getString(R.string.Account_Avatar_Operation_Update_Success)
                )
            }
            is UbiImageOrPhotoPickerState.Result.Error -> throw result.ubiError
            else -> throw UbiError.UserCancelled
        }
    } catch (e: Exception) {
        // hideLoading runs on every failure path, including cancel and picker errors, where
        // showLoading was never called.
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
        // A cancel ends silently, and every other exception is shown as an error.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}

/**
 * Opens the top-up panel (China region); after a successful payment the account is reloaded so
 * the balance updates. Other outcomes show the panel's message.
 */
internal suspend fun onClickTopUp(
    context: Context,
    topUpProviderState: State<UbiTopUpProviderState>,
    account: MutableState<UbiAccount>
) {
    try {
        // Without an activity for this context, the top-up ends quietly and opens no panel.
        val activity = context.findActivity() ?: return
        val result = topUpProviderState.value.open(activity)
        if (result is UbiTopUpProviderState.Result.Submit) {
            // Only the status string "9000" is treated as success here. Any other submitted status
            // shows the panel's result text as an alert, unless that text is empty. Results that
            // are not Submit do nothing.
            if (result.status == "9000") {
                withContext(Dispatchers.IO) {
                    // A null from reloadAccountInfo leaves the shown account unchanged, but the
                    // snack is still shown.
                    UbiAuthService.shared().reloadAccountInfo(context)
                }?.let { account.value = it }
                UbiApp.singleton.dialogEventDispatcher.showSnack(
                    context.getString(R.string.Account_TopUp_Success_Delayed)
                )
            } else if (result.result.isNotEmpty()) {
                UbiApp.singleton.dialogEventDispatcher.showAlert(result.result)
            }
        }
    } catch (e: Exception) {
        // Cancels stay silent, while every other exception, including a failed reload, goes to
        // showError.
        if (e !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, e)
        }
    }
}
