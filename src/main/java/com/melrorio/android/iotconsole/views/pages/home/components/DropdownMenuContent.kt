/*
 * Builds the entries of the home screen's overflow dropdown menu, which calls it with its
 * ColumnScope. Scan, scan-permission and diagnose entries always appear, four more appear only for
 * developer accounts, and one row follows for each collapsible context action. Every click handler
 * is a separate action object built from the constructor values, so all entries share one
 * coroutine scope, one expanded-menu state and one navigation callback.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.components.ubi_home_context_actions.UbiHomeContextAction
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.entities.account.isDeveloper
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

import kotlinx.coroutines.CoroutineScope

/**
 * Scanner, prompt and photo picker values are held as State holders, so the actions receive the
 * holder itself rather than a snapshot of its current value.
 */
internal class DropdownMenuContent(
	private val scope: CoroutineScope,
	private val additionalContextActionMenuExpanded: MutableState<Boolean>,
	private val onNavigate: (String) -> Unit,
	private val context: Context,
	private val permissions: Array<String>,
	private val requestMultiplePermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
	private val scanCodeProviderState: State<UbiScanCodeProviderState>,
	private val promptProviderState: State<UbiPromptProviderState>,
	private val photoPickerState: State<UbiPhotoPickerState>,
	private val contextActionsCollapsable: List<UbiHomeContextAction>,
) {
	
	@Composable
	operator fun invoke(scope: ColumnScope) {
		// The scan and scan-permission actions are built anew on every composition, unlike the
		// navigation-only actions below, which are remembered.
		DropdownMenuItem(
			onClick = ScanCodeClickAction(
				this.scope,
				this.additionalContextActionMenuExpanded,
				this.permissions,
				this.context,
				this.requestMultiplePermissionsLauncher,
				this.onNavigate,
				this.scanCodeProviderState,
				this.promptProviderState,
				this.photoPickerState
			),
			content = ComposableSingletonsUbiHomeViewTopBar.lambda1
		)
		// A divider comes before each later entry, so none sits at the top of the menu.
		Divider()
		DropdownMenuItem(
			onClick = ScanCodePermissionAction(
				this.scope,
				this.additionalContextActionMenuExpanded,
				this.permissions,
				this.context,
				this.requestMultiplePermissionsLauncher,
				this.onNavigate,
				this.scanCodeProviderState,
				this.promptProviderState,
				this.photoPickerState
			),
			content = ComposableSingletonsUbiHomeViewTopBar.lambda2
		)
		Divider()
		DropdownMenuItem(
			onClick = remember(this.additionalContextActionMenuExpanded, this.onNavigate) {
				DiagnoseDeviceClickAction(this.onNavigate, this.additionalContextActionMenuExpanded)
			},
			content = ComposableSingletonsUbiHomeViewTopBar.lambda3
		)
		// Extra entries shown only to developer accounts
		if(UbiAuthService.shared().currentAccount.value?.isDeveloper == true) {
			Divider()
			DropdownMenuItem(
				onClick = remember(this.additionalContextActionMenuExpanded, this.onNavigate) {
					H5BackTestClickAction(this.onNavigate, this.additionalContextActionMenuExpanded)
				},
				content = ComposableSingletonsUbiHomeViewTopBar.lambda4
			)
			Divider()
			DropdownMenuItem(
				onClick = remember(this.additionalContextActionMenuExpanded, this.onNavigate) {
					BridgeTestClickAction(this.onNavigate, this.additionalContextActionMenuExpanded)
				},
				content = ComposableSingletonsUbiHomeViewTopBar.lambda5
			)
			Divider()
			// Unlike the other developer entries, this action also takes the coroutine scope and
			// context, and it is not remembered.
			DropdownMenuItem(
				onClick = AccountPackagesClickAction(
					this.scope,
					this.context,
					this.onNavigate,
					this.additionalContextActionMenuExpanded
				),
				content = ComposableSingletonsUbiHomeViewTopBar.lambda6
			)
			Divider()
			DropdownMenuItem(
				onClick = remember(this.additionalContextActionMenuExpanded, this.onNavigate) {
					DebugH5ClickAction(this.onNavigate, this.additionalContextActionMenuExpanded)
				},
				content = ComposableSingletonsUbiHomeViewTopBar.lambda7
			)
		}
		// This guard keeps a stray trailing divider out of the menu when there are no context
		// actions.
		if(this.contextActionsCollapsable.isNotEmpty()) {
			Divider()
			// Only one divider comes before the whole group, so the rows inside it have no
			// separators between them.
			for(i in this.contextActionsCollapsable) {
				DropdownMenuItem(
					onClick = ContextActionClickAction(
						this.scope,
						this.additionalContextActionMenuExpanded,
						i,
						this.promptProviderState
					)
				) {
					Text(
						text = stringResource(id = i.labelStringKey),
						color = UbiAppStyle.styleSheet.melroRioTextColor
					)
					// Without an icon the row shows only the label; with one, the weighted spacer
					// pushes the 20 dp icon to the row's trailing edge.
					i.icon?.let { icon ->
						Spacer(modifier = Modifier.weight(1F))
						Icon(
							painter = painterResource(id = icon),
							contentDescription = null,
							modifier = Modifier.size(20.dp),
							tint = UbiAppStyle.styleSheet.melroRioTextColor
						)
					}
				}
			}
		}
	}
}
