/*
 * Builds one dropdown menu entry for each CommandOption in all, labelled with the option's
 * toString in 14 sp text in the theme colour. Tapping an entry reports the option to
 * DiagnoseDeviceUiViewModel and then clears the expanded flag so the menu closes.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

private class UbiDropdownListItems(
    private val expanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit{

    @Composable
    override fun invoke(dropdownMenu: ColumnScope) {
        DiagnoseDeviceUiViewModel.CommandOption.all
            .forEach { option ->

                val onClick = remember(option,expanded){

                    ({
                            DiagnoseDeviceUiViewModel.onChooseCommandOption(option)
                            expanded.value = false

                        })
                }

                DropdownMenuItem(
                    onClick =onClick
                ){
                    Text(
                        text = option.toString(),
                        color = UbiAppStyle.styleSheet.melroRioTextColor,
                        fontSize = 14.sp
                    )
                }
            }
    }
}
