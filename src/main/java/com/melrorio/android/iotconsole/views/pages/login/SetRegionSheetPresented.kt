/*
 * Marks the region sheet as presented by setting its state to true.
 */
package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.runtime.MutableState

internal fun setRegionSheetPresented(regionSheetPresentedState: MutableState<Boolean>) {
    regionSheetPresentedState.value = true
}
