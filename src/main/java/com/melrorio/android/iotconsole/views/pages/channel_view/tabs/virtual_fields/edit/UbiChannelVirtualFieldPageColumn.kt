/*
 * Renders a Compose form for editing a channel's virtual field. It has two text inputs, a
 * source-function picker, two field pickers and a submit button. All input state lives in
 * MutableState holders supplied by the caller, so the caller owns it and this class only reads it
 * and hands it to listener factories. The two field pickers compose only when the chosen source
 * function has parameters. The button passes every holder, together with the channel, field,
 * scope, context and back-navigation callback, to goAheadLauncher.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiPicker
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldPickerOption
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.entities.channel.field.label
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldSourceFunctionPickerOption
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps caller-owned state and dependencies so that one Content call can lay out every control;
 * channel and virtualField may be null and are passed on unchecked.
 */
class UbiChannelVirtualFieldPageColumn(
    private val value1State: MutableState<String>,
    private val value2State: MutableState<String>,
    private val dataFormState: MutableState<UbiVirtualFieldDataForm>,
    private val reloadCounterState: MutableState<Int>,
    private val scope: CoroutineScope,
    private val channel: UbiChannel?,
    private val virtualField: UbiChannelField?,
    private val onNavigateBack: () -> Unit,
    private val context: Context
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The form is only shown while the reload counter is non-zero
            if (reloadCounterState.value != 0) {
                // Each control reads its own state holder, and the top-to-bottom order of these
                // calls is the on-screen order.
                Value1TextField()
                Value2TextField()
                UbiSourceFunctionPicker()
                UbiFieldXPicker()
                UbiFieldYPicker()
                start_stop_button()
            }
        }
    }

    // UI elements

    @Composable
    private fun Value1TextField() {
        val value1 = value1State.value
        val placeholder = stringResource(R.string.Required)
        // Keyed on the state holder, so the listener is rebuilt only when a different MutableState
        // object is passed in, not on each keystroke or recomposition.
        val onChange = remember(value1State) { value1Listener(value1State) }
        UbiTextField(text = value1, placeholder = placeholder, prefixIcon = { UbiChannelVirtualFieldPrefixLabel(dataFormState)() }, onValueChange = onChange,)
    }

    @Composable
    private fun Value2TextField() {
        val value2 = value2State.value
        val placeholder = stringResource(R.string.Input_Placeholder)
        val onChange = remember(value2State) { value2Listener(value2State) }
        UbiTextField(text = value2, placeholder = placeholder, prefixIcon = unitPrefixLabel(dataFormState), onValueChange = onChange)
    }

    @Composable
    private fun UbiSourceFunctionPicker() {
        // The selection wraps the current source function together with its raw value and
        // funcName, which matches how each entry in options is built, so the picker can show it
        // like any other option.
        val selectedOption = UbiChannelFieldSourceFunctionPickerOption(dataFormState.value.sourceFunction.value, dataFormState.value.sourceFunction.value.raw, dataFormState.value.sourceFunction.value.funcName)
        val options = dataFormState.value.sourceFunctionOptions.map { UbiChannelFieldSourceFunctionPickerOption(it, it.raw, it.funcName) }
        // Keyed on both holders because the listener factory receives both; it is rebuilt only if
        // either holder object changes.
        val onSelect = remember(dataFormState, reloadCounterState) { sourceFunctionPickerListener(dataFormState, reloadCounterState) }
        UbiPicker(selection = selectedOption, options = options, prefixIcon = sourceFunctionPrefixLabel(dataFormState), onClick = onSelect,)
    }

    @Composable
    private fun UbiFieldXPicker() {
        val x = dataFormState.value.sourceFunction.value.funcParams
        // With an empty funcParams the picker composes nothing. UbiFieldYPicker runs the same
        // check, so the X and Y pickers always appear or disappear together.
        if (x.isEmpty()) return

        // The selected entry is built from fieldX's current value, and the options come from
        // fieldOptions, using the same icon, key and label mapping for each.
        val selectedOption = UbiChannelFieldPickerOption(dataFormState.value.fieldX.value, dataFormState.value.fieldX.value.icon, dataFormState.value.fieldX.value.key, dataFormState.value.fieldX.value.label)
        val options = dataFormState.value.fieldOptions.map { UbiChannelFieldPickerOption(ubiChannelField = it, icon = it.icon, key = it.key, label = it.label) }
        val onSelect = remember(dataFormState, reloadCounterState) { UbiChannelVirtualFieldFieldXPickerSelected(dataFormState, reloadCounterState) }
        // The prefix is passed as whatever fieldXPrefixLabel returns, while the suffix is a lambda
        // that invokes the composable produced by UbiChannelVirtualFieldFieldXIcon.
        UbiPicker(selection = selectedOption, options = options, prefixIcon = fieldXPrefixLabel(dataFormState), suffixIcon = { UbiChannelVirtualFieldFieldXIcon(dataFormState)() },
            onClick = onSelect)
    }

    @Composable
    private fun UbiFieldYPicker() {
        val x = dataFormState.value.sourceFunction.value.funcParams
        if (x.isEmpty()) return

        // Mirrors the X picker but reads fieldY and uses the Y-specific listener, prefix label and
        // icon.
        val selectedOption = UbiChannelFieldPickerOption(dataFormState.value.fieldY.value, dataFormState.value.fieldY.value.icon, dataFormState.value.fieldY.value.key, dataFormState.value.fieldY.value.label)
        val options = dataFormState.value.fieldOptions.map { UbiChannelFieldPickerOption(ubiChannelField = it, icon = it.icon, key = it.key, label = it.label) }
        val onSelect = remember(dataFormState, reloadCounterState) { UbiChannelVirtualFieldFieldYPickerSelected(dataFormState, reloadCounterState) }
        UbiPicker(selection = selectedOption, options = options, prefixIcon = { UbiChannelVirtualFieldFieldYPrefixLabel(dataFormState)() }, suffixIcon = { UbiChannelVirtualFieldFieldYIcon(dataFormState)() }, onClick = onSelect
        )
    }

    @Composable
    private fun start_stop_button() {
        // goAheadLauncher is called again on every recomposition of the button to produce onClick,
        // because unlike the picker listeners it is not wrapped in remember.
        Button(
            onClick = goAheadLauncher(scope, channel, virtualField, onNavigateBack, context, dataFormState, value1State, value2State),
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(48.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                contentColor = Color.White
            )
        ) {
            // The button content is only the label; size, shape and colors come from the modifier
            // and colors above.
            submitButtonLabel()
        }
    }
}
