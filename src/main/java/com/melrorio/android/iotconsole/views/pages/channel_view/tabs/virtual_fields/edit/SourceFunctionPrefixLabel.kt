/*
 * Builds a composable lambda that shows a picker prefix, labelled with the string resource named
 * by the form's sourceFunction label.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerPrefixWithLabel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

/**
 * The form is read inside the lambda, so each composition uses the form current at that moment.
 */
fun sourceFunctionPrefixLabel(dataForm: MutableState<UbiVirtualFieldDataForm>) = @Composable {
    UbiPickerPrefixWithLabel(
        stringResource(
            id = dataForm.value.sourceFunction.label
        )
    )
}
