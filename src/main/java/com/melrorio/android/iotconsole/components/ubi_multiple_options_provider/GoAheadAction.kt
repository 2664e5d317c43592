/*
 * Function object that, on each call, passes its empty-allowance flag and submit callback on to
 * goAhead.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

private class GoAheadAction(
    private val allowedEmpty: Boolean,
    private val onSubmit: (List<UbiMultipleOptionsProviderPanelOption>) -> Unit
) : () -> Unit {

    override fun invoke() {
        goAhead(allowedEmpty, onSubmit)
    }
}
