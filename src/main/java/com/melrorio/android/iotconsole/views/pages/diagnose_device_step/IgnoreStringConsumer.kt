/*
 * A string callback that discards its argument and does nothing.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

internal object IgnoreStringConsumer : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
