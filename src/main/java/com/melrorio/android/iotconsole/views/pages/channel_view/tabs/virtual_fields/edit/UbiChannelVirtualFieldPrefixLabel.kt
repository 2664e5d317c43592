/*
 * Shows the text-field prefix label for the form's label field. The text is resolved from the
 * string resource id held in dataForm.value.label.label.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

internal class UbiChannelVirtualFieldPrefixLabel(
    private val dataForm: MutableState<UbiVirtualFieldDataForm>,
) {

    @Composable
    operator fun invoke() {
        // This reads dataForm.value during composition, so replacing the form updates the label.
        // An id that is not a string resource makes stringResource throw.
        UbiTextFieldPrefixWithLabel(
            label = stringResource(
                id = dataForm.value.label.label
            )
        )
    }
}
