/*
 * Keeps six shared composable lambdas that take no parameters. Two draw nothing, and four draw a
 * Spacer set only to 30dp wide, which adds horizontal room and no visible content.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every field is built once, when the object is first used, so two reads of one field return the
 * same lambda. Fields with the same body are still separate objects, although they draw the same
 * output.
 */
object ComposableSingletonsUbiTextInputSheetProviderStateKt {
    /** Empty content. */
    internal val lambda_1: @Composable() () -> Unit = {
    }
    /** Empty content. */
    internal val lambda_2: @Composable() () -> Unit = {
    }
    /** Horizontal 30dp spacer. */
    internal val lambda_3: @Composable() () -> Unit = {
        Spacer(modifier = Modifier.width(width = 30.dp))
    }
    /** Horizontal 30dp spacer. */
    internal val lambda_4: @Composable() () -> Unit = {
        Spacer(modifier = Modifier.width(width = 30.dp))
    }
    /** Horizontal 30dp spacer. */
    internal val lambda_5: @Composable() () -> Unit = {
        Spacer(modifier = Modifier.width(width = 30.dp))
    }
    /** Horizontal 30dp spacer. */
    internal val lambda_6: @Composable() () -> Unit = {
        Spacer(modifier = Modifier.width(width = 30.dp))
    }
}
