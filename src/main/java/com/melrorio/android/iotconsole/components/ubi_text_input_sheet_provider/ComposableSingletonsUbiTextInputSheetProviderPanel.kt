/*
 * Holds one shared composable lambda with a RowScope receiver, for placement inside a row of
 * content, that shows the localized R.string.Submit text.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R

/**
 * Each field is a single instance, so every caller that reads it gets the same lambda.
 */
object ComposableSingletonsUbiTextInputSheetProviderPanelKt {
    /** Label of the submit button. */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.Submit))
    }
}
