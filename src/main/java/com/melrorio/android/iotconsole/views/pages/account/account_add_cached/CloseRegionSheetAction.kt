/*
 * Hides the region sheet by setting its shared presented flag to false, leaving all other page
 * state untouched.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_add_cached

import androidx.compose.runtime.MutableState

internal class CloseRegionSheetAction(
    private val isPresentedRegionSheetDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isPresentedRegionSheetDelegate.value = false
    }
}
