/*
 * Holds one shared composable lambda that renders the localized Submit label in the theme's
 * primaryVariant color at 16 sp.
 */
package com.melrorio.android.iotconsole.components.ubi_map_picker_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R

object ComposableSingletonsUbiMapPickerProviderPanelKt {
	/**
	 * The RowScope receiver lets it fill a row-shaped content slot.
	 */
	internal val `lambda-1`: @Composable RowScope.() -> Unit = {
		Text(
			stringResource(id = R.string.Submit),
			color = MaterialTheme.colors.primaryVariant,
			fontSize = 16.sp
		)
	}
}
