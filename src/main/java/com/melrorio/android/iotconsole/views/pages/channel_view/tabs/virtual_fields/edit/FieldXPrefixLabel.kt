/*
 * Builds a composable lambda that shows a picker prefix, labelled with the string resource given
 * by the form's fieldX label.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerPrefixWithLabel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

/**
 * The form is read when the lambda composes, not when this function runs, so a replaced form shows
 * its own label.
 */
fun fieldXPrefixLabel(dataForm: MutableState<UbiVirtualFieldDataForm>) = @Composable {
    UbiPickerPrefixWithLabel(stringResource(id = dataForm.value.fieldX.label))
}
