/*
 * Wraps form submission as a no-argument callback: each call launches a coroutine in the given
 * scope that hands the shared row list, error-message state, context, region, limit and submit
 * callback to goAhead.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GoAheadAction(
    private val scope:CoroutineScope,
    private val context:Context,
    private val region: Region,
    private val maxMobilesAllowed:Int,
    private val onSubmit:(List<String>)->Unit,
    private val mobileRows:MutableState<List<MobileRow>>,
    private val errorMessage:MutableState<String>
):()->Unit{
    override fun invoke() {
        // launch returns at once without waiting for goAhead to finish.
        scope.launch {
            goAhead(
                mobileRows,
                errorMessage,
                context,
                region,
                maxMobilesAllowed,
                onSubmit
            )
        }
    }
}
