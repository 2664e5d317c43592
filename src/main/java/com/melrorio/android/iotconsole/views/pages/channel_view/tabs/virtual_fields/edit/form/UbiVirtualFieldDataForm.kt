/*
 * Holds an editable virtual field's label, unit, source function and two input fields, X and Y,
 * each as a Property whose trailing block throws UbiError.InvalidInput on a bad value.
 * asJSONObject flattens the current values into a map.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldSourceFunction
import com.melrorio.android.iotconsole.extensions.string.isValidCustomUnit
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.base.UbiDataForm

class UbiVirtualFieldDataForm: UbiDataForm() {

    // Options

    var fieldOptions: List<UbiChannelField> = listOf()
    var sourceFunctionOptions: List<UbiChannelFieldSourceFunction> = listOf()

    // Properties

    var label: Property<String> = Property(
        value = "",
        label = R.string.VirtualField_Label,
    ) {
        // A label must be 1 to 19 characters long, so a 20-character label is rejected.
        if (it.isEmpty() || it.length >= 20) {
            throw UbiError.InvalidInput
        }
    }

    var unit: Property<String> = Property("", R.string.VirtualField_Unit) {
        if (!it.isValidCustomUnit())
            throw UbiError.InvalidInput
    }

    var sourceFunction: Property<UbiChannelFieldSourceFunction> = Property(
        UbiChannelFieldSourceFunction.empty,
        R.string.VirtualField_SourceFunction,
    ) {
        if (it == UbiChannelFieldSourceFunction.empty)
            throw UbiError.InvalidInput
    }

    var fieldX = Property(
        UbiChannelField.empty(),
        R.string.VirtualField_FieldX,
    ) {
        // A field left equal to the empty default counts as not chosen.
        if (it == UbiChannelField.empty())
            throw UbiError.InvalidInput
    }

    var fieldY: Property<UbiChannelField> = Property(
        UbiChannelField.empty(),
        R.string.VirtualField_FieldY,
    ) {
        if (it == UbiChannelField.empty())
            throw UbiError.InvalidInput
    }

    // Methods
    fun asJSONObject(): Map<String, Any> {
        val options = mutableMapOf<String, Any>()
        options["field_label"] = label.value
        options["field_unit"] = unit.value
        // The keys are passed in the order X then Y.
        options["source_function"] = sourceFunction.value.computeWithParams(listOf(fieldX.value.key, fieldY.value.key))
        return options
    }


    companion object {
        /**
         * Each access builds a new form, so callers never share one form's state.
         */
        val empty: UbiVirtualFieldDataForm
            get() {
                return UbiVirtualFieldDataForm()
            }
    }
}
