package com.melrorio.android.iotconsole.views.pages.account.account_settings

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_languages_provider.UbiLanguagesProviderState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.entities.account.UbiAccountPreferences
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Represents the content of the "Account Settings" page.
 *
 * This composable is responsible for rendering various sections related to the user's account preferences, such as:
 * - Temperature scale
 * - Length unit
 * - Date format
 * - Appearance
 * - Language
 * - Timezone
 * - Clear WebView cache option
 *
 * It takes in all the necessary dependencies, such as the provider states, context, coroutine scope, and reload trigger.
 *
 */
class AccountSettingsContent(
    private val view: UbiAccountSettingsView,
    private val context: Context,
    private val scope: CoroutineScope,
    private val systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    private val accountPreferences: State<UbiAccountPreferences?>,
    private val reloadTrigger: MutableState<Int>,
    private val languagesProviderState: UbiLanguagesProviderState,
    private val activity: ComponentActivity?,
    private val timezonesProviderState: UbiTimezonesProviderState,
    private val promptProviderState: UbiPromptProviderState,
    private val account: State<UbiAccount?>
) {
    /**
     * Composable function for rendering the "Account Settings" page content.
     *
     * This function constructs the entire layout for the account settings screen, including:
     * - A section for temperature scale, length unit, and date format.
     * - A section for appearance settings, language preferences, and timezone.
     * - A section for clearing the WebView cache.
     *
     * Each section contains rows for individual settings, which are clickable and lead to the corresponding handler functions.
     */
    @Composable
    operator fun invoke() {
        // verticalScroll comes before padding, so the 20.dp padding lies inside the scrollable
        // area and scrolls with the rows. rememberScrollState keeps the scroll position across
        // recompositions.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            //Temperature scale + Length unit + Date format
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .padding(horizontal = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Reading view.tempScale.value here makes this row recompose whenever that state
                // changes.
                view.BuildRow(
                    stringResource(R.string.Account_Settings_TempScale),
                    value = view.tempScale.value
                ) {
                    // The first three handlers get the same arguments, including
                    // accountPreferences, which holds the stored preferences and may be null.
                    TempScaleClick(
                        view,
                        context,
                        scope,
                        accountPreferences,
                        systemConfirmationsProviderState
                    )()
                }
                // lengthUnit holds a string resource id rather than text, so it is resolved here
                // and follows the current locale; 0 (preferences not loaded yet) shows nothing.
                view.BuildRow(
                    stringResource(R.string.Account_Settings_LengthUnit),
                    value = if (view.lengthUnit.value != 0) stringResource(view.lengthUnit.value) else ""
                ) {
                    LengthUnitClick(
                        view,
                        context,
                        scope,
                        accountPreferences,
                        systemConfirmationsProviderState
                    )()
                }
                // The last row of each group passes bottomBorderVisible = false, so no divider is drawn
                // against the group's rounded bottom edge.
                view.BuildRow(
                    stringResource(R.string.Account_Settings_DateFormat),
                    value = view.dateFormat.value,
                    bottomBorderVisible = false
                ) {
                    DateFormatClick(
                        view,
                        context,
                        scope,
                        accountPreferences,
                        systemConfirmationsProviderState
                    )()
                }
            }
            
            // This spacer separates the rounded groups, since each group draws its own background.
            PageHelper.BuildInfoListSpacer()
            
            //Appearance, Language, Timezone
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .padding(horizontal = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The label is resolved from context here rather than through stringResource.
                view.BuildRow(
                    stringResource(R.string.Account_Settings_Appearance),
                    value = view.colorScheme.selectedColorScheme.label(context)
                ) {
                    // Appearance receives reloadTrigger instead of accountPreferences.
                    // reloadTrigger is a shared Int state that the handler can change.
                    AppearanceClick(
                        view,
                        context,
                        scope,
                        systemConfirmationsProviderState,
                        reloadTrigger
                    )()
                }
                // language.value is nullable, so the row gets a null value when no language is
                // held.
                view.BuildRow(
                    stringResource(R.string.Account_Settings_Language),
                    value = view.language.value?.label
                ) {
                    // This handler gets the activity as well as the context, which differs from
                    // the other rows.
                    LanguageClick(scope, languagesProviderState, context, view, activity)()
                }
                // Timezone is the only row here with a description line under its value.
                view.BuildRow(
                    stringResource(R.string.Account_Settings_Timezone),
                    value = view.timezone.value?.label,
                    description = stringResource(R.string.Account_Settings_Timezone_Description),
                    bottomBorderVisible = false
                ) {
                    // Timezone works from the account state and the prompt provider, not from
                    // accountPreferences.
                    TimezoneClick(
                        view,
                        context,
                        scope,
                        timezonesProviderState,
                        promptProviderState,
                        account
                    )()
                }
            }
       
        
            PageHelper.BuildInfoListSpacer()
        
            //Clear WebView cache
            Column(
                modifier = Modifier.fillMaxWidth()
                    .background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .padding(horizontal = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // No value is passed, so the row shows only its label and acts as a plain action.
                view.BuildRow(
                    stringResource(R.string.Account_Settings_ClearWebViewCache),
                    bottomBorderVisible = false
                ) {
                    // Clearing the cache needs only the view, scope and context, not any
                    // preference state.
                    scope.launch(block = WebViewCacheClear(view, context))
                }
            }
        }
    }
}
