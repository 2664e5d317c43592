/*
 * Opens the V2 modules dropdown by setting the top bar's presented flow to true.
 */
package com.melrorio.android.iotconsole.views.pages.home.components

internal class ModulesDropdownV2OpenAction(private val topBar: UbiHomeViewTopBar): () -> Unit {
	
	override fun invoke() {
		this@ModulesDropdownV2OpenAction.topBar.modulesDropdownV2IsPresentedFlow.value = true
	}
}
