/*
 * Adapts the SIM card setup action to a plain () -> Unit callback; each call starts
 * onClickSIMCardSetup in the supplied coroutine scope.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import android.content.Context

import androidx.compose.runtime.State

import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SimCardSetupClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onNavigate: (route: String) -> Unit,
    private val title: Ref.ObjectRef<String>,
    private val scanCodeProviderState: State<UbiScanCodeProviderState?>,
    private val promptProviderState: State<UbiPromptProviderState?>,
    private val photoPickerState: State<UbiPhotoPickerState?>
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so invoke never waits for setup to finish, and repeated calls
        // start separate coroutines.
        scope.launch {
            // The State holders and the title Ref are passed as objects, not as their current
            // values.
            onClickSIMCardSetup(
                context,
                onNavigate,
                title,
                scanCodeProviderState,
                promptProviderState,
                photoPickerState
            )
        }
    }
}
