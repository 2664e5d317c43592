package com.melrorio.android.iotconsole.views.pages.base

import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Base of the editor forms. Each field of a form is a [Property]: its current value, the string
 * resources that title and describe it, and a validator that throws when the value is not
 * acceptable.
 */
open class UbiDataForm {

    /**
     * One field of a form. The value is changed in place by the editors and is Compose state, so
     * an editor showing it redraws on a pick; [validate] runs the validator on the current value.
     * A description of 0 means the field has none.
     */
    class Property<T>(
        value: T,
        @StringRes val label: Int,
        @StringRes val description: Int = 0,
        val validator: (T) -> Unit = {},
    ) {
        var value: T by mutableStateOf(value)

        fun validate() {
            validator(value)
        }
    }
}
