/*
 * Handles a picker choice for field Y. It stores the selected channel field in the shared form,
 * then bumps the shared reload counter.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldPickerOption
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

internal class UbiChannelVirtualFieldFieldYPickerSelected(
    private val dataForm: MutableState<UbiVirtualFieldDataForm>,
    private val reloadCounter: MutableState<Int>,
) : (UbiPickerOption) -> Unit {

    override fun invoke(it: UbiPickerOption) {
        // Only a UbiChannelFieldPickerOption is accepted; any other option type throws
        // ClassCastException.
        dataForm.value.fieldY.value = (it as UbiChannelFieldPickerOption).ubiChannelField
        // This change to the counter can be observed even though the form object itself stays the
        // same.
        reloadCounter.value++
    }
}
