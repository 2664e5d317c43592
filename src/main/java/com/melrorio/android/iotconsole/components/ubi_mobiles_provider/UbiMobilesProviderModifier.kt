/*
 * Shows the mobiles panel while the provider state reports it is presented, and feeds it the
 * state's title, region and initial mobiles. A dismissal becomes a Cancel result and a submission
 * becomes a Submit result. Both are emitted on the state's result flow.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UbiMobilesProviderModifier(providerState: UbiMobilesProviderState) {
    val scope = rememberCoroutineScope()
    // The flag starts false, so the panel stays hidden until the flow delivers a value.
    val isPresented by providerState.isPresented.collectAsState(initial = false)
    val title by providerState.title.collectAsState()
    val region by providerState.region.collectAsState()
    val initMobiles by providerState.initMobiles.collectAsState()


    if (isPresented) {
        val visible by remember { mutableStateOf(true) }
        if (visible) {
            UbiMobilesProviderPanel(
                onClickDismiss = {
                    scope.launch {
                        providerState.result.emit(UbiMobilesProviderState.Result.Cancel)
                    }
                },
                onSubmit = {
                    scope.launch {
                        providerState.result.emit(UbiMobilesProviderState.Result.Submit(it))
                    }
                },
                region = region,
                title = title,
                initMobiles = initMobiles
            )
        }

    }

}
