/*
 * Draws a bordered "Batch Control" button on a channel's glance tab. Tapping it runs a suspend
 * flow that builds one toggle command per port of the channel's product, each seeded from the
 * switch state of its matching computed field. The user edits these commands in a dialog opened
 * through a provider state kept in a file-level StateFlow. On submit, the commands are packed into
 * one batch command, serialized and sent to the channel behind a loading indicator. Cancelling
 * shows nothing, any other exception is shown as an error, and the finally block hides the loading
 * indicator.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_batch_control_provider.UbiBatchControlProviderModifier
import com.melrorio.android.iotconsole.components.ubi_batch_control_provider.UbiBatchControlProviderState
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedFields
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.channel.v2.sendCommand
import com.melrorio.android.iotconsole.entities.local.UbiActionCommandPort
import com.melrorio.android.iotconsole.entities.local.UbiBatchCommand
import com.melrorio.android.iotconsole.entities.local.UbiTaskCommand
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@Composable
fun GlanceView_BatchControl(
	channel: UbiChannel,
) {
	val context = LocalContext.current
	val scope = rememberCoroutineScope()
	// Collecting the shared flow makes this composable recompose when the provider state object
	// changes; the collected instance is passed both to the click handler and to
	// UbiBatchControlProviderModifier.
	val batchControlProviderState by ubiBatchControlProviderState.collectAsState()

	Row(
		modifier = Modifier,
		verticalAlignment = Alignment.Top,
		horizontalArrangement = Arrangement.Start
	) {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(
					vertical = 18.dp,
					horizontal = 0.dp
				)
				.border(
					border = BorderStroke(
						width = 0.6.dp,
						color = MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
					),
					shape = RoundedCornerShape(
						size = 16.dp
					)
				)
				.clickable(
					onClick = {
						scope.launch {
							// The handler must run in a coroutine because it suspends while
							// waiting for the dialog result and during the delays;
							// rememberCoroutineScope cancels that coroutine when this composable
							// leaves the composition.
							onClickBatchControl(
								context = context,
								channel = channel,
								batchControlProviderState = batchControlProviderState
							)
						}
					}
				),
			verticalAlignment = Alignment.Top,
			horizontalArrangement = Arrangement.Center
		) {
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.padding(
						vertical = 18.dp,
						horizontal = 10.dp
					),
				verticalAlignment = Alignment.CenterVertically,
				horizontalArrangement = Arrangement.Center
			) {
				Image(
					modifier = Modifier
						.width(14.dp),
					painter = painterResource(
						id = R.drawable.rectangle_stack
					),
					colorFilter = ColorFilter.tint(
						color = colorResource(
							id = R.color.melroRioBlueColor
						)
					),
					contentDescription = null
				)

				Text(
					modifier = Modifier
						.padding(
							start = 6.dp
						),
					textAlign = TextAlign.Center,
					color = colorResource(
						id = R.color.melroRioBlueColor
					),
					text = stringResource(
						id = R.string.BatchControl,
					),
					style = TextStyle(
						fontSize = 14.sp
					)
				)
			}
		}

		BuildCell_BatchControl(
			label = Unit
		)
	}

	UbiBatchControlProviderModifier(
		providerState = batchControlProviderState
	)
}

@Composable
fun BuildCell_BatchControl(
	label: Any,
) {
}

/**
 * Suspends until the dialog closes and, on submit, until the command is sent. Exceptions from
 * building, opening or sending are caught here and never reach the caller.
 */
suspend fun onClickBatchControl(
	context: Context,
	channel: UbiChannel,
	batchControlProviderState: UbiBatchControlProviderState,
) {
	try {
		val commands = run {
			// Ports are listed for the product id read from the channel's QR code, so the initial
			// command list has one entry per such port.
			val allPortsOfChannel = UbiActionCommandPort.AllOf(
				productId = channel.qrcode.productId(
					context = context
				)
			)
			allPortsOfChannel.map { port ->
				val index = port.index
				// A port without a matching field falls back to ToggleOff
				val field = try {
					// first throws when no field matches; for a port with index 3 the lookup key
					// is "field3", and a missing "field3" becomes null.
					channel.computedFields.first {
						it.key == "field$index"
					}
				} catch (e: Exception) {
					null
				}

				UbiTaskCommand(
					action = if (index != null && field != null) {
						// Only an On switch state maps to ToggleOn. A null lastValue, Off or any
						// other state maps to ToggleOff.
						if (field.lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On) {
							UbiTaskCommand.Action.ToggleOn
						} else {
							UbiTaskCommand.Action.ToggleOff
						}
					} else {
						UbiTaskCommand.Action.ToggleOff
					},
					0,
					s_port = port
				)
			}
		}

		// Opens the dialog pre-filled with the built commands and suspends until it returns a
		// Result.
		val batchControlResult = batchControlProviderState.open(
			title = context.getString(
				com.melrorio.android.iotconsole.R.string.BatchControl
			),
			channel = channel,
			initCommands = commands
		)

		// Only Submit sends anything. Every other result is turned into UserCancelled, so the
		// catch block below skips the error dialog.
		if (batchControlResult is UbiBatchControlProviderState.Result.Submit) {
			val batchControlCommand = UbiBatchCommand.From(
				context = context,
				channel = channel,
				commands = batchControlResult.commands
			)

			// The payload is serialized before the loading indicator appears, so a serialization
			// failure goes straight to the error path.
			val content = batchControlCommand.asCommandObject.stringify()

			UbiApp.singleton.dialogEventDispatcher.showLoading()

			// Together with the 2000 ms pause after sending, this keeps the loading indicator up
			// for at least 2.5 seconds before finally hides it.
			delay(500L)

			channel.sendCommand(
				context = context,
				command = content,
			)

			delay(2000L)
		} else {
			throw UbiError.UserCancelled
		}
	} catch (e: Exception) {
		// User cancellation ends the flow without an error dialog.
		if (e !is UbiError.UserCancelled) {
			UbiApp.singleton.dialogEventDispatcher.showError(
				context = context,
				error = e
			)
		}
	} finally {
		// Runs on every path, including the cancel path, where showLoading was never called.
		UbiApp.singleton.dialogEventDispatcher.hideLoading()
	}
}

/**
 * Because this is file-level, every GlanceView_BatchControl shares one provider state, and the
 * state outlives recomposition.
 */
private val ubiBatchControlProviderStateFlow: MutableStateFlow<UbiBatchControlProviderState> = MutableStateFlow(
	value = UbiBatchControlProviderState()
)

/**
 * Composables get a read-only view of the shared state.
 */
private val ubiBatchControlProviderState = ubiBatchControlProviderStateFlow.asStateFlow()
