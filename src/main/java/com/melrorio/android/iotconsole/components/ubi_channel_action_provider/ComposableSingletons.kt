/*
 * Defines reusable composable content: picker prefix labels for a command action's target and
 * command fields, and a Next text.
 */
package com.melrorio.android.iotconsole.components.ubi_channel_action_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerPrefixWithLabel

val lambda1 : @Composable () -> Unit = {
    UbiPickerPrefixWithLabel(stringResource(id = R.string.UbiChannelActionProviderPannel_CommandActionTarget))
}
val lambda2 : @Composable () -> Unit = {
    UbiPickerPrefixWithLabel(stringResource(id = R.string.UbiChannelActionProviderPannel_CommandActionCommand))
}
/**
 * The RowScope receiver means this lambda can only be invoked inside a row scope, for example as
 * row-scoped slot content.
 */
val lambda3 : @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.Next))
}
