/*
 * Suspending handler for picking a navigation item in the V2 modules dropdown: it asks for a
 * switch to that item, then resets the search panel to empty.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

import com.melrorio.android.iotconsole.views.pages.home.UbiHomeNavItem
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet

import kotlinx.coroutines.CoroutineScope

internal class ModulesDropdownV2NavItemAction(
	private val onChangeRequest: suspend (UbiHomeNavItem) -> Unit,
	private val navItem: UbiHomeNavItem,
	private val onSearchRequest: suspend (UbiSearchProviderPanelDataSheet) -> Unit
): suspend (CoroutineScope) -> Unit {
	
	/**
	 * The coroutine scope argument is not used.
	 */
	override suspend operator fun invoke(scope: CoroutineScope) {
		// This call is awaited first, so the search reset runs only after the change request
		// returns.
		this.onChangeRequest(this.navItem)
		this.onSearchRequest(UbiSearchProviderPanelDataSheet.empty)
	}
}
