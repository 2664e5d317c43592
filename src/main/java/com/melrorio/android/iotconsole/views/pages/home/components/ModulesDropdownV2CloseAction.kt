/*
 * Closes the V2 modules dropdown by setting the top bar's presented flow to false.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

internal class ModulesDropdownV2CloseAction(private val topBar: UbiHomeViewTopBar): () -> Unit {
	
	override fun invoke() {
		this@ModulesDropdownV2CloseAction.topBar.modulesDropdownV2IsPresentedFlow.value = false
	}
}
