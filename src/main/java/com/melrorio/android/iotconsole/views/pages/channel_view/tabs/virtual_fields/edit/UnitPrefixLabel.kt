/*
 * Builds a composable lambda that shows a text-field prefix, labelled with the string resource
 * from the form's unit label and read at composition time.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextFieldPrefixWithLabel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

fun unitPrefixLabel(dataForm: MutableState<UbiVirtualFieldDataForm>) = @Composable {
    UbiTextFieldPrefixWithLabel(stringResource(id = dataForm.value.unit.label))
}
