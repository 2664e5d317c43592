package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import androidx.compose.runtime.MutableState

class AddEmptyMobileRowAction(
    private val maxMobilesAllowed: Int,
    private val mobileRows:MutableState<List<MobileRow>>
): () -> Unit {
    override fun invoke() {
        // Appends an empty row only while below the allowed maximum
        if (mobileRows.value.size<maxMobilesAllowed){
            // A new list is assigned so the state change is observed; a maximum of zero or less
            // never adds a row.
            mobileRows.value = mobileRows.value + MobileRow(mobile = "")
        }
    }
}
