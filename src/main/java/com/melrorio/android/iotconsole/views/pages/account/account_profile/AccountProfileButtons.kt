package com.melrorio.android.iotconsole.views.pages.account.account_profile

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_cached_account_provider.UbiCachedAccountProviderState
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import kotlinx.coroutines.CoroutineScope

/**
 * Account action section for [UbiAccountProfileView].
 *
 * @param view current profile view.
 * @param scope UI scope for async work.
 * @param context UI context.
 * @param cachedAccountProviderState cached account provider state.
 * @param onNavigate navigation callback.
 * @param isAlphaChannel alpha toggle state.
 * @param token current account token.
 * @param webViewState WebView state for account deletion page.
 */
internal class AccountProfileButtons(
    private val view: UbiAccountProfileView,
    private val scope: CoroutineScope,
    private val context: Context,
    private val cachedAccountProviderState: State<UbiCachedAccountProviderState>,
    private val onNavigate: (String) -> Unit,
    private val isAlphaChannel: MutableState<Boolean>,
    private val token: String,
    private val webViewState: State<UbiWebViewState>
) {
    /**
     * Render switch and delete account actions.
     */
    @Composable
    fun Content() {
        // The switch row's click handler gets the MutableState itself, not its value, so a later
        // change to the alpha toggle is still seen when the row is tapped.
        view.BuildRow(
            label = stringResource(R.string.Account_Switch),
            action = SwitchAccountClick(
                view = view,
                scope = scope,
                context = context,
                cachedAccountProviderState = cachedAccountProviderState,
                onNavigate = onNavigate,
                isAlphaChannel = isAlphaChannel
            )
        )

        // The delete row reads webViewState.value inside the click lambda, so it uses the WebView
        // state current at tap time, while token stays fixed when this class is built.
        view.BuildRow(
            label = stringResource(R.string.Account_Delete),
            labelColor = colorResource(id = R.color.melroRioAccentColor),
            action = {
                view.onClickDeleteAccount(
                    context = context,
                    scope = scope,
                    token = token,
                    webViewState = webViewState.value
                )
            }
        )
    }
}
