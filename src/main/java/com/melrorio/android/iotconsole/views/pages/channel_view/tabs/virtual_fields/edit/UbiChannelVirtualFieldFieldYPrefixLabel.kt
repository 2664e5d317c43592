/*
 * Shows the picker prefix label for field Y. The text comes from the string resource id stored as
 * fieldY.label in the current form.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerPrefixWithLabel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

internal class UbiChannelVirtualFieldFieldYPrefixLabel(
    private val dataForm: MutableState<UbiVirtualFieldDataForm>,
) {

    @Composable
    operator fun invoke() {
        // stringResource looks up the id for the current configuration. An id that is not a string
        // resource throws Resources.NotFoundException.
        UbiPickerPrefixWithLabel(
            label = stringResource(
                id = dataForm.value.fieldY.label
            )
        )
    }
}
