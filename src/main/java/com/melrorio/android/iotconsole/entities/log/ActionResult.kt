/*
 * Success holds only for exactly "success"; null or any other text fails.
 */
package com.melrorio.android.iotconsole.entities.log

data class ActionResult(
        val raw: String?
) {

    // Computed Vars
    val isSuccess: Boolean
        get() {
            return raw == "success"
        }
}
