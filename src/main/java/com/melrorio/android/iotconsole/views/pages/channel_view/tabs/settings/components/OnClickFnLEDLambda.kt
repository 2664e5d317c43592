/*
 * Forwards each of its eight arguments by name to onClickFnLED and returns whatever that call
 * returns.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import android.content.Context
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider.UbiTextInputSheetProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * Being suspend, this can only be called from a coroutine or another suspend function; the
 * nullable metadataValueFnLED is passed through unchanged, so any null handling is left to
 * onClickFnLED.
 */
suspend fun onClickFnLEDLambda(
    context: Context,
    labelFnLED: String,
    descriptionFnLED: String,
    channel: UbiChannel,
    optionsFnLED: List<OptionFnLED>,
    metadataValueFnLED: Int?,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
) = onClickFnLED(
    context = context,
    labelFnLED = labelFnLED,
    descriptionFnLED = descriptionFnLED,
    channel = channel,
    optionsFnLED = optionsFnLED,
    metadataValueFnLED = metadataValueFnLED,
    systemConfirmationsProviderState = systemConfirmationsProviderState,
    textInputSheetProviderState = textInputSheetProviderState,
)
