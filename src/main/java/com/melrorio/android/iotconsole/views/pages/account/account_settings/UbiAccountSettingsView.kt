/*
 * Builds the account settings screen and handles its row clicks. Compose collects the signed-in
 * account and its preferences from the auth service. On every recomposition it copies display
 * values derived from them into this class's mutable state fields. It then passes those states,
 * remembered provider states, a coroutine scope and the context to AccountSettingsScaffoldContent
 * under a navigation bar. The onClick handlers move each selection onto Dispatchers.IO, while
 * clearWebViewCache runs a confirm, loading, clear and report sequence.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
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
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_async_image.UbiImageLoader
import com.melrorio.android.iotconsole.components.ubi_copy_button.UbiCopyButton
import com.melrorio.android.iotconsole.components.ubi_languages_provider.UbiLanguagesProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.UbiLanguage
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.entities.account.computedLanguage
import com.melrorio.android.iotconsole.entities.account.computedTimezone
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each instance owns the five display state fields below. Compose overwrites them from the
 * collected account and preferences whenever it recomposes, so a value written to them elsewhere
 * lasts only until the next recomposition.
 */
class UbiAccountSettingsView {
    internal val colorScheme = UbiColorScheme.singleton

    /**
     * Holds the localized text of the temperature scale label, or an empty string when there are
     * no preferences or no scale.
     */
    internal val tempScale = mutableStateOf("")
    /**
     * Unlike tempScale, this keeps the label value itself rather than a resolved string, and falls
     * back to 0.
     */
    internal val lengthUnit = mutableStateOf(0)
    /**
     * Holds the datetime format's string, or an empty string when preferences or the format are
     * missing.
     */
    internal val dateFormat = mutableStateOf("")
    /**
     * Null while no account is signed in, and likewise for language below.
     */
    internal val timezone = mutableStateOf<UbiTimezone?>(null)
    internal val language = mutableStateOf<UbiLanguage?>(null)

    @Composable
    fun Compose(
        onNavigateBack: () -> Unit,
    ) {
        // The scope is cancelled when Compose leaves the composition, so IO work launched from the
        // click handlers stops if the screen goes away.
        val coroutineScope = rememberCoroutineScope()
        val scaffoldState = rememberScaffoldState()

        val context = LocalContext.current
        // Null when the composition's context is not a ComponentActivity; the content receives it
        // as nullable.
        val activity = context as? ComponentActivity

        // collectAsState makes this composable recompose on each emission, which re-runs the
        // assignments to the state fields below.
        val account = UbiAuthService.shared().currentAccount.collectAsState()

        val accountPreferences =
            UbiAuthService.shared().accountPreferences.collectAsState()

        // Remembered, so a recomposition while a dialog is open keeps the state its provider shows.
        val systemConfirmationsProviderState = remember { UbiSystemConfirmationsProviderState() }
        val timezonesProviderState = remember { UbiTimezonesProviderState() }
        val languagesProviderState = remember { UbiLanguagesProviderState() }
        val promptProviderState = remember { UbiPromptProviderState() }
        // Shadows the class-level colorScheme inside Compose. This remembered Int is the value
        // the content and the appearance picker work with.
        val colorScheme = remember { mutableStateOf(0) }

        // These writes happen during composition, not in an effect. For example, if preferences
        // emit null, tempScale becomes an empty string, lengthUnit becomes 0 and dateFormat
        // becomes an empty string.
        timezone.value = account.value?.computedTimezone
        language.value = account.value?.computedLanguage(context)
        // The scale's label is used as a string resource id and resolved against the current
        // context, so the text follows the app's locale.
        tempScale.value =
            accountPreferences.value?.tempScale?.label?.let { context.getString(it) } ?: ""
        lengthUnit.value = accountPreferences.value?.lengthUnit?.label ?: 0
        dateFormat.value = accountPreferences.value?.datetimeFormat?.string ?: ""


        // The top bar only forwards the back tap to the caller's onNavigateBack.
        Scaffold(
            scaffoldState = scaffoldState,
            topBar = {
                AccountSettingsNavBar { onNavigateBack() }
            },
            content = { padding ->
                AccountSettingsScaffoldContent(
                    systemConfirmationsProviderState,
                    timezonesProviderState,
                    languagesProviderState,
                    promptProviderState,
                    this,
                    context,
                    coroutineScope,
                    accountPreferences,
                    colorScheme,
                    activity,
                    account
                )(padding)
            }
        )
    }

    /**
     * Suspends until the user answers the confirm dialog. A declined confirm is turned into
     * UbiError.UserCancelled so it exits through the same catch as real failures but shows
     * nothing.
     */
    internal suspend fun clearWebViewCache(context: Context) {
        try {
            if (
                !UbiApp.singleton.dialogEventDispatcher.showConfirm(
                    message = context.getString(R.string.Account_Settings_ClearWebViewCache_Confirm),
                    okButtonText = context.getString(R.string.OK)
                )
            ) throw UbiError.UserCancelled

            // The inner try ensures hideLoading runs before the outer catch shows an error, so a
            // failure in delay or in clearing never leaves the loading indicator up.
            try {
                UbiApp.singleton.dialogEventDispatcher.showLoading()

                // Runs after showLoading, so the loading indicator is up for at least 500 ms
                // before the caches are cleared: the WebView cache (shared by every WebView of the
                // app) and the image cache.
                delay(500)
                // A WebView has to be created on the main thread, so this function must be called
                // from a coroutine on the main dispatcher.
                WebView(context).clearCache(true)
                UbiImageLoader.resetCache()
                // The success snack is shown only when both caches were cleared without throwing.
                UbiApp.singleton.dialogEventDispatcher.showSnack(
                    context.getString(R.string.Account_Settings_ClearWebViewCache_Done)
                )
            } finally {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            }

        } catch (e: Exception) {
            // Every exception except UserCancelled is reported through showError with the context;
            // cancellation by the user stays silent.
            if (e !is UbiError.UserCancelled) {
                UbiApp.singleton.dialogEventDispatcher.showError(
                    context,
                    e
                )
            }
        }
    }

    /**
     * Draws one settings row followed by an optional divider. A null value is shown as "-", while
     * the default empty string shows nothing. A null or empty description hides the help button.
     */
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
        // The interaction source is remembered per row, and indication is null, so a tap gives no
        // ripple feedback.
        val interactionSource = remember { MutableInteractionSource() }
        // Clicks are disabled when actionEnabled is false. Otherwise the click builds
        // BuildRowAction from the flag and the action and invokes what it returns.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = actionEnabled,
                    onClick = {
                        BuildRowAction(
                            actionEnabled,
                            action
                        )()
                    }
                )
                .padding(12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = labelColor,
                fontSize = 16.sp
            )

            if (!description.isNullOrEmpty()) {
                UbiHelpButton(
                    title = label,
                    content = HelpButtonContent.Text(description)
                )
            }

            // The weighted spacer takes all spare width, keeping the label at the start and
            // pushing the value, copy button and chevron to the end.
            Spacer(modifier = Modifier.weight(1f))

            // Long values are cut to one line with an ellipsis, so a copy button is the only way
            // to get the full text.
            Text(
                text = value ?: "-",
                modifier = Modifier.padding(start = 10.dp),
                color = valueColor,
                fontSize = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )

            if (allowedCopy) {
                // Receives the same value shown in the row, which may be null.
                UbiCopyButton(value)
            }

            // The chevron appears only when there is an action and it is enabled, matching the
            // clickable's enabled state.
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

        if (bottomBorderVisible) {
            Divider()
        }
    }


    /**
     * The handler returns at once and runs the selection on Dispatchers.IO. The preferences passed
     * in are the snapshot taken at click time, not a live reference.
     */
    internal fun onClickTempScale(
        context: Context,
        scope: CoroutineScope,
        accountPreferences: UbiAccountPreferences?,
        systemConfirmationsProviderState: UbiSystemConfirmationsProviderState
    ) {
        scope.launch(Dispatchers.IO) {
            selectTempScale(
                systemConfirmationsProviderState = systemConfirmationsProviderState,
                accountPreferences = accountPreferences,
                context = context
            )
        }
    }


    /**
     * Same pattern as onClickTempScale, but it calls selectLengthUnit, whose parameters are named
     * state and preferences.
     */
    internal fun onClickLengthUnit(
        context: Context,
        scope: CoroutineScope,
        accountPreferences: UbiAccountPreferences?,
        systemConfirmationsProviderState: UbiSystemConfirmationsProviderState
    ) {
        scope.launch(Dispatchers.IO) {
            selectLengthUnit(
                state = systemConfirmationsProviderState,
                preferences = accountPreferences,
                context = context
            )
        }
    }

    /**
     * Same pattern again; the date format selection receives the preferences snapshot from the
     * moment of the click.
     */
    internal fun onClickDateFormat(
        context: Context,
        scope: CoroutineScope,
        accountPreferences: UbiAccountPreferences?,
        systemConfirmationsProviderState: UbiSystemConfirmationsProviderState
    ) {
        scope.launch(Dispatchers.IO) {
            selectDateFormat(
                state = systemConfirmationsProviderState,
                preferences = accountPreferences,
                context = context
            )
        }
    }

    /**
     * Instead of a preferences snapshot, the caller provides the current Int value and a callback.
     * Both go to OnClickAppearanceAction together with this view, and the action is run on
     * Dispatchers.IO.
     */
    internal fun onClickAppearance(
        context: Context,
        scope: CoroutineScope,
        systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
        currentValue: Int,
        onValueChange: (Int) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            OnClickAppearanceAction(
                systemConfirmationsProviderState = systemConfirmationsProviderState,
                view = this@UbiAccountSettingsView,
                onValueChange = onValueChange,
                currentValue = currentValue,
                context = context
            ).run()
        }
    }

    /**
     * This is the only handler that works from the account rather than the preferences, and it
     * needs both the timezones and the prompt provider states.
     */
    internal fun onClickTimezone(
        context: Context,
        scope: CoroutineScope,
        account: UbiAccount?,
        timezonesProviderState: UbiTimezonesProviderState,
        promptProviderState: UbiPromptProviderState
    ) {
        scope.launch(Dispatchers.IO) {
            changeTimezone(
                timezonesProviderState = timezonesProviderState,
                context = context,
                promptProviderState = promptProviderState,
                account = account
            )
        }
    }

}
