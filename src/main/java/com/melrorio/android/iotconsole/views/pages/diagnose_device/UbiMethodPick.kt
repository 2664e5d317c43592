/*
 * Picker callback that stores the chosen option in DiagnoseDeviceUi.method. The cast throws
 * ClassCastException for any option that is not a CommandMethod.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import com.melrorio.android.iotconsole.components.ubi_input.UbiPickerOption

private object UbiMethodPick : (UbiPickerOption) -> Unit{
    override fun invoke(optionSelected: UbiPickerOption) {
        DiagnoseDeviceUi.method.value = optionSelected as DiagnoseDeviceUi.CommandMethod
    }
}
