/*
 * A click callback that hides a menu by writing false into its shared expanded state.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import androidx.compose.runtime.MutableState

class CloseContextActionMenuAction(private val menuExpanded: MutableState<Boolean>) :
    () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
    }
}
