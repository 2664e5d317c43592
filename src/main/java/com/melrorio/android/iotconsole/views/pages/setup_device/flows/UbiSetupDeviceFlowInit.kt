/*
 * Shows a centered loading placeholder while, once on first composition, it checks whether the
 * product is of the extended type, prepares its resources if so, and then asks
 * UbiSetupDeviceViewModel to advance the setup flow. The page state picks between the placeholder
 * and an error panel, and nextState is reached on both branches.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel

import kotlinx.coroutines.launch

class UbiSetupDeviceFlowInit {

	/**
	 * Drives which single view the column renders; the page starts in Pending.
	 */
	sealed class PageState
	{
		data object Pending : PageState()
		data class Error(val message: String) : PageState()
	}


	companion object
	{
		@Composable
		fun UbiSetupDeviceFlow_Init(innerPaddings: PaddingValues)
		{
			val context = LocalContext.current

			// Remembered so the chosen state survives recomposition instead of resetting to
			// Pending each time.
			val state = remember { mutableStateOf<PageState>(PageState.Pending) }
			val coroutineScope = rememberCoroutineScope()


			// A Unit key runs this block once per entry into composition, not on every
			// recomposition.
			LaunchedEffect(Unit) {
				// The work runs in the scope tied to this composable, so it is cancelled when the
				// page leaves composition.
				coroutineScope.launch {

					// Non-extended products skip resource preparation and advance straight away.
					if(!UbiSetupDeviceViewModel.isExtendedProduct(context)) {
						UbiSetupDeviceViewModel.nextState(context)
						return@launch
					}

					// Prepare product resource of extended type
					try {
						UbiSetupDeviceViewModel.prepareProductResource(context)
					}
					catch(ex:Exception)
					{
					}

					// Intentionally not handle error. Use default setting.
					UbiSetupDeviceViewModel.nextState(context)
				}
			}

			Column(
				modifier = Modifier
					.padding(innerPaddings)
					.padding(horizontal = 12.dp)
					.fillMaxSize(),
				verticalArrangement = Arrangement.Center,
				horizontalAlignment = Alignment.CenterHorizontally,
			)
			{
				// Binding s lets the Error branch read its message after the smart cast.
				when (val s = state.value)
				{
					PageState.Pending -> {
						UbiLoadingPlaceHolderView()
					}
					is PageState.Error -> {
						UbiMessagePanel(message = s.message, type = MessageType.Error)
					}
				}
			}
		}
	}

}
