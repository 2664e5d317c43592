/*
 * Returns a picker callback that stores the chosen source function in the form and then bumps a
 * reload counter that callers can watch.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldSourceFunctionPickerOption
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

fun sourceFunctionPickerListener(
    dataForm: MutableState<UbiVirtualFieldDataForm>,
    reloadCounter: MutableState<Int>
) = { option: UbiPickerOption ->
    dataForm.value.sourceFunction.value =
        (option as UbiChannelFieldSourceFunctionPickerOption).ubiChannelFieldSourceFunction
    // Bump the counter so the form is redrawn with the new source function
    reloadCounter.value = reloadCounter.value + 1
}
