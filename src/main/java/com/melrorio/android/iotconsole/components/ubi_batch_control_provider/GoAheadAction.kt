/*
 * Turns goAhead into a no-argument callback that passes on the onSubmit handler it was built with.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand

class GoAheadAction(private val onSubmit: (List<UbiTaskCommand>) -> Unit) : () -> Unit {
    override fun invoke() {
        goAhead(onSubmit)
    }
}
