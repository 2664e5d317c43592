/*
 * Holds the target for a binding code: an email address or a mobile number.
 */
package com.melrorio.android.iotconsole.components.ubi_send_binding_code_provider

sealed class BindingType {
    data class Email(val email: String) : BindingType()
    data class Mobile(val mobile: String) : BindingType()
}
