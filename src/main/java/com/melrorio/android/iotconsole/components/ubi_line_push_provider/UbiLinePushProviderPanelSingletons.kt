/*
 * Holds three fixed composable lambdas for the line push panel: a labelled picker prefix for
 * language, a labelled text field prefix for template, and the Next text. Being vals of an object,
 * each is one instance reused on every recomposition.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerPrefixWithLabel
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel

object UbiLinePushProviderPanelSingletons {
    val lambda1: @Composable () -> Unit = {
        UbiPickerPrefixWithLabel(stringResource(R.string.UbiLinePushProviderPannel_Language))
    }
    val lambda2: @Composable () -> Unit = {
        UbiTextFieldPrefixWithLabel(stringResource(R.string.UbiLinePushProviderPannel_Template))
    }
    /**
     * The RowScope receiver lets this be passed as row content, such as a button's content slot.
     */
    val lambda3: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.Next))
    }
}
