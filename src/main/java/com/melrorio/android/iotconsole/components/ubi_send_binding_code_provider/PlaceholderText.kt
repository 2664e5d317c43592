/*
 * Holds a fixed string and renders it as a default-styled Material Text each time the composable
 * is invoked.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

// Shows the placeholder text
internal class PlaceholderText(
    private val placeholder: String,
) {
    @Composable
    operator fun invoke() {
        Text(text = placeholder)
    }
}
