package com.melrorio.android.iotconsole.views.pages.base

import androidx.annotation.StringRes

/**
 * Base of the editor forms. Each field of a form is a [Property]: its current value, the string
 * resources that title and describe it, and a validator that throws when the value is not
 * acceptable.
 */
open class UbiDataForm {

    /**
     * One field of a form. The value is changed in place by the editors; [validate] runs the
     * validator on the current value. A description of 0 means the field has none.
     */
    class Property<T>(
        var value: T,
        @StringRes val label: Int,
        @StringRes val description: Int = 0,
        val validator: (T) -> Unit = {},
    ) {
        fun validate() {
            validator(value)
        }
    }
}
