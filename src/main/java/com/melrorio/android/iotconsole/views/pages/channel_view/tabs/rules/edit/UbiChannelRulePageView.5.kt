package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melrorio.android.iotconsole.components.ubi_channel_action_provider.UbiChannelActionProviderState
import com.melrorio.android.iotconsole.components.ubi_emails_provider.UbiEmailsWithTemplateProviderState
import com.melrorio.android.iotconsole.components.ubi_line_push_provider.UbiLinePushProviderState
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_mobiles_provider.UbiMobilesProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.phone_number.UbiGlobalPhoneNumber
import com.melrorio.android.iotconsole.entities.rule.UbiChannelRule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.edit.form.UbiRuleDataForm
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the rule edit form once data has loaded, otherwise a loading placeholder.
 */
@Composable
fun RuleEdit_Part2(
    reloadCounter: MutableState<Int>,
    ruleDataForm: MutableState<UbiRuleDataForm>,
    context: Context,
    scope: CoroutineScope,
    emailsWithTemplateProviderState: State<UbiEmailsWithTemplateProviderState>,
    mobilesProviderState: State<UbiMobilesProviderState>,
    linePushProviderState: State<UbiLinePushProviderState>,
    channel: UbiChannel,
    channelActionProviderState: State<UbiChannelActionProviderState>,
    navigateUpTriggered: MutableState<Boolean>,
    rule: UbiChannelRule,
    onNavigateBack: () -> Unit,
    currentStep: MutableState<RuleEditStep>,
) {

    // Time picker visibility lives here so it survives recomposition of the form; both pickers
    // start hidden.
    val showTimePickerBegin = remember { mutableStateOf(false) }
    val showTimePickerEnd = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Show the form once data has been loaded at least once; otherwise a placeholder.
        if (reloadCounter.value != 0) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The whole form is a single item, so it scrolls as one block and is never split
                // or recycled in parts.
                item {
                    // Mutable state holders are passed, not their values, so the form can write
                    // back to the counter, the form data, the current step and the picker flags.
                    RuleEditContent(
                        ruleDataForm,
                        context,
                        scope,
                        reloadCounter,
                        emailsWithTemplateProviderState,
                        mobilesProviderState,
                        linePushProviderState,
                        channel,
                        channelActionProviderState,
                        showTimePickerBegin,
                        showTimePickerEnd,
                        navigateUpTriggered,
                        rule,
                        onNavigateBack,
                        currentStep,
                    )
                }
            }
        } else {
            UbiLoadingPlaceHolderView()
        }
    }
}


// Prefixes each mobile number with its country flag when one is known.
private fun mobileNumbersWithFlag(mobileNumbers: List<String>): List<String> {
    // Keeps input order with one output per number; an empty list gives an empty list.
    return mobileNumbers.map { number ->
        val phoneNumber = UbiGlobalPhoneNumber(number)
        val flag = phoneNumber.flag
        // The flag is joined to the number with no separator.
        if (flag != null) {
            "$flag$number"
        } else {
            // Numbers with no known flag pass through unchanged.
            number
        }
    }
}
