/*
 * Shows an underlined guide link that, when tapped, opens a bottom-anchored dialog with SIM-card
 * insertion instructions. A tap flips a remembered boolean, and while it is true a Dialog is
 * composed whose content slides and fades in after a LaunchedEffect sets a second flag. The image
 * and the info text come from the setup view model's shared resource manager. If that manager is
 * null, the image is left out and the text is empty. Back press, an outside tap, the divider's
 * dismiss callback and the OK button all set the same boolean to false, which removes the dialog
 * from composition.
 */
package com.melrorio.android.iotconsole.views.pages.setup_device.flows.shared

import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.services.ui.ubiAddDeviceTitle
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.setup_device.UbiSetupDeviceViewModel
import kotlinx.coroutines.launch

@Composable
fun UbiGuideInsertSIMCard(
	modifier: Modifier = Modifier
) {
	val coroutineScope = rememberCoroutineScope()

	val context = LocalContext.current

	// Read on each composition of this function. A null manager gives "", and the check before the
	// info Text then leaves that Text out.
	val infoStr =
		UbiSetupDeviceViewModel.setupDeviceResourceManager?.resolveInfoInsertSIMCard(context) ?: ""

	// Plain remember, not rememberSaveable, so whether the sheet is open is lost if the
	// composition is recreated.
	val isPresentedSheet = remember { mutableStateOf(false) }

	modifier
		.fillMaxWidth()
		.clickable {
			// This toggles the flag instead of setting it, so the same handler both opens and
			// closes the sheet.
			isPresentedSheet.value = !isPresentedSheet.value
		}
		.padding(horizontal = 12.dp)
		.also { m ->
			Box(
				modifier = m,
				contentAlignment = Alignment.Center
			) {
				Text(
					stringResource(R.string.Guide_SetupSIMCard),
					color = colorResource(R.color.melroRioBlueColor),
					fontSize = 16.sp,
					style = TextStyle(textDecoration = TextDecoration.Underline)
				)
			}
		}

	if (isPresentedSheet.value) {
		// Created fresh as false each time this branch is entered. AnimatedVisibility plays its
		// enter transition only on a false-to-true change, so the flag starts false and is flipped
		// by the effect below.
		val animateTrigger = remember { mutableStateOf(false) }
		// With a Unit key, this runs once for each time the sheet opens, after the first
		// composition of the branch.
		LaunchedEffect(Unit) { launch { animateTrigger.value = true } }

		val enterAnimDuration = 300L
		val exitAnimDuration = 300L
		// initialOffsetY = { it } starts the content one full height below its resting place, so
		// it rises from the bottom edge.
		val enterAnim =
			slideInVertically(
				animationSpec = tween(
					durationMillis = enterAnimDuration.toInt(),
					easing = FastOutLinearInEasing
				),
				initialOffsetY = { it },
			)

		val exitAnim =
			slideOutVertically(
				animationSpec = tween(
					durationMillis = exitAnimDuration.toInt(),
					easing = FastOutLinearInEasing
				),
				targetOffsetY = { it },
			)

		// usePlatformDefaultWidth = false lets the content span the full width. Casting
		// LocalView's parent to DialogWindowProvider reaches the dialog window so it can be pinned
		// to the bottom, which gives the sheet look.
		Dialog(
			onDismissRequest = { isPresentedSheet.value = false },
			DialogProperties(
				dismissOnBackPress = true,
				dismissOnClickOutside = true,
				securePolicy = SecureFlagPolicy.Inherit,
				usePlatformDefaultWidth = false
			)
		) {
			(LocalView.current.parent as DialogWindowProvider)
				.window
				.setGravity(Gravity.BOTTOM)


			val percentOfScreen = 0.6
			// For example, a screenHeightDp of 800 gives 480, so the sheet grows up to 480dp and
			// then scrolls.
			val height =
				(LocalConfiguration.current.screenHeightDp * percentOfScreen).toInt()
			// heightIn comes before verticalScroll, so the cap limits the scroll viewport and not
			// the content, and taller content scrolls inside the cap.
			Modifier
				.fillMaxWidth()
				.background(
					UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
					RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
				)
				.heightIn(max = height.dp)
				.verticalScroll(rememberScrollState())
				.wrapContentHeight()
				.also { mod ->
					Column(
						modifier = mod,
						verticalArrangement = Arrangement.Bottom,
						horizontalAlignment = Alignment.Start,
					) {
						// The fade-in runs 800ms (300 + 500) against a 300ms slide, so the content
						// stops moving before it is fully opaque.
						AnimatedVisibility(
							visible = animateTrigger.value,
							enter = enterAnim.plus(
								fadeIn(
									tween(
										durationMillis = enterAnimDuration.toInt() + 500
									)
								)
							),
							exit = exitAnim.plus(
								fadeOut(
									tween(
										durationMillis = exitAnimDuration.toInt()
									)
								)
							)
						) {

							Modifier
								.fillMaxWidth()
								.padding(horizontal = 16.dp)
								.also { m ->
									Column(
										modifier = m,
										verticalArrangement = Arrangement.Top,
										horizontalAlignment = Alignment.CenterHorizontally
									) {
										// The divider's dismiss callback closes the sheet through
										// the same flag as the other close paths.
										UbiRoundDivider(
											mode = UbiRoundDividerMode.WithoutTitle,
											null,
											onClickDismiss = { isPresentedSheet.value = false }
										)
										Spacer(modifier = Modifier.height(8.dp))
										Text(
											stringResource(R.string.Guide_SetupSIMCard),
											style = TextStyle.ubiAddDeviceTitle
										)
										Spacer(modifier = Modifier.height(18.dp))

										// With a null manager nothing is drawn here, and the
										// spacer above sits directly over the info text.
										UbiSetupDeviceViewModel.setupDeviceResourceManager
											?.ResolveImgInsertSIMCard(
												Modifier
													.fillMaxWidth()
													.padding(horizontal = 40.dp)
													.height(240.dp)
											)

										if (infoStr.isNotEmpty()) {
											Text(
												infoStr,
												modifier = Modifier.fillMaxWidth(),
												fontSize = 16.sp,
												textAlign = TextAlign.Center
											)
										}
										// Footer
										Button(
											onClick = {
												coroutineScope.launch {
													// The state write is launched on the scope
													// remembered by this composable, so it is tied to
													// the lifetime of this composable.
													isPresentedSheet.value =
														false
												}
											},
											Modifier
												.fillMaxWidth()
												.padding(
													top = 20.dp,
													bottom = 20.dp
												)
												.height(48.dp),
											shape = RoundedCornerShape(8.dp),
											colors = ButtonDefaults.buttonColors(
												backgroundColor = colorResource(id = R.color.melroRioBlueColor),
												contentColor = Color.White
											)
										) {
											// Uses the platform's own OK string, so the system
											// supplies its localization.
											Text(
												text = stringResource(android.R.string.ok)
											)
										}

									}
								}
						}
					}
				}
		}
	}

}
