/*
 * A reusable popUpTo setting that also pops the target destination and keeps no saved state for
 * the popped entries.
 */
package com.melrorio.android.iotconsole.views.pages.main

import androidx.navigation.PopUpToBuilder

private object PopUpToInclusiveNoSave : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
        popUpTo.saveState = false
    }
}
