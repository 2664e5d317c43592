/*
 * Picks the settings editor for one channel feature. It reads the feature's first metadata key and
 * asks that key for enum options in the current Android context. It shows ModuleForEnum when there
 * are any options and ModuleForStringInput otherwise, passing each module only the provider state
 * it uses.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider.UbiTextInputSheetProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile

@Composable
fun UbiChannelSettingsItemModule(
    channel: UbiChannel,
    feature: UbiProductProfile.Feature,
    systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
    textInputSheetProviderState: UbiTextInputSheetProviderState,
) {
    val context = LocalContext.current

    // a feature without metadata keys falls back to string input
    val metadataKey = try {
        // Only the first key is used; first() throws on an empty list, and the catch turns that,
        // or any other exception, into null.
        feature.metadataKeys.first()
    } catch (ex: Exception) {
        null
    }

    // Through the safe call and orEmpty, a null key yields an empty list rather than null.
    val enumValueOptions = metadataKey?.enumValueOptions(
        context = context,
        channel = channel,
    ).orEmpty()

    // For example, a key with three options selects ModuleForEnum, while no key or zero options
    // selects string input; the computed options themselves are not passed on.
    if (enumValueOptions.isNotEmpty()) {
        ModuleForEnum(
            channel = channel,
            feature = feature,
            systemConfirmationsProviderState = systemConfirmationsProviderState,
        )
    } else {
        ModuleForStringInput(
            channel = channel,
            feature = feature,
            textInputSheetProviderState = textInputSheetProviderState
        )
    }
}
