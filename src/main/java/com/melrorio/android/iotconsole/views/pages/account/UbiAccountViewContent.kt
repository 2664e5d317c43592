/*
 * Lays out the account page as one vertically scrolling column. It shows the avatar box, an
 * optional top-up section, the inbox, account and version settings, about and sign-out sections,
 * with spacers between them. Every state object comes from the caller rather than being created
 * here, so the rows read and write the same account, plan, unread count and channel flag. The
 * top-up provider and picker modifiers are composed at the end of the column and driven by the
 * same states given to the top-up section and avatar box.
 */
package com.melrorio.android.iotconsole.views.pages.account

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerModifier
import com.melrorio.android.iotconsole.components.ubi_image_or_photo_picker.UbiImageOrPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.UbiTopUpProviderModifier
import com.melrorio.android.iotconsole.components.ubi_top_up_provider.UbiTopUpProviderState
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.UbiAccountPlan
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.signout
import com.melrorio.android.iotconsole.views.pages.PageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrollable content of the account page: avatar box followed by the info list sections.
 */
@Composable
internal fun UbiAccountViewContent(
    context: Context,
    account: MutableState<UbiAccount>,
    scope: CoroutineScope,
    imageOrPhotoPickerState: State<UbiImageOrPhotoPickerState>,
    onNavigate: (String) -> Unit,
    accountPlan: State<UbiAccountPlan>,
    topUpProviderState: State<UbiTopUpProviderState>,
    accountMessagesUnread: MutableState<Int?>,
    isAlphaChannel: MutableState<Boolean>,
) {
    // The ScrollState is remembered so the scroll position survives recomposition, and padding
    // comes after verticalScroll so it is part of the scrolled content.
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 10.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The avatar box gets the same picker state that the picker modifier at the end of the
        // column renders, so both work with one picker.
        BuildAvatarBoxView(account, scope, context, imageOrPhotoPickerState)

        // This fixed gap separates the avatar box from the first list section, whether that
        // section is top-up or the inbox.
        Spacer(modifier = Modifier.size(32.dp))

        // Top Up Account
        if (UbiServer.current(context).isSupportTopUp()) {
            // Shown only when the current server supports top-up.
            PageHelper.BuildInfoListSection {
                // The account plan and the top-up provider state are shared with the provider
                // modifier composed at the end of the column.
                AccountSectionContent(
                    context,
                    onNavigate,
                    scope,
                    account,
                    topUpProviderState,
                    accountPlan
                )
            }
            // This spacer is inside the if, so no extra gap is left when the current server does
            // not support top-up.
            PageHelper.BuildInfoListSpacer()
        }

        // Message Box
        PageHelper.BuildInfoListSection {
            // The unread count is nullable, so the inbox row must handle a missing count as well
            // as zero.
            AccountInboxRow(
                onNavigate,
                accountMessagesUnread
            )
        }
        // Each section is followed by its own spacer, except the final sign-out section.
        PageHelper.BuildInfoListSpacer()


        // Account Section
        PageHelper.BuildInfoListSection {
            AccountVersionSettingsRows(
                context,
                onNavigate
            )
        }
        PageHelper.BuildInfoListSpacer()


        // About App Section
        PageHelper.BuildInfoListSection {
            // Navigation is built by AccountAboutNavigation from the page's onNavigate callback
            // rather than passed directly.
            PageHelper.BuildInfoListRow(
                stringResource(R.string.Account_AboutApp),
                onNavigate = AccountAboutNavigation(onNavigate)
            )
        }
        PageHelper.BuildInfoListSpacer()

        // Sign Out Section
        PageHelper.BuildInfoListSection {
            // The trailing lambda is the row's click handler.
            PageHelper.BuildInfoListRow(stringResource(R.string.Account_SignOut)) {
                // Sign-out runs in the caller's scope, so the click handler returns without
                // waiting for it.
                scope.launch {
                    try {
                        // isAlphaChannel is read at click time, so the flag's current value is the
                        // one sent to signout.
                        UbiAuthService.shared().signout(
                            context,
                            isAlphaChannel.value
                        )
                    } catch (e: Exception) {
                        // Any Exception from sign-out is shown through the app's dialog dispatcher
                        // instead of escaping the coroutine.
                        UbiApp.singleton.dialogEventDispatcher.showError(context, e)
                    }
                }
            }
        }


        // Top up provider's render modifier
        UbiTopUpProviderModifier(topUpProviderState.value)

        // image or photo picker modifier
        UbiImageOrPhotoPickerModifier(imageOrPhotoPickerState.value)
    }
}
