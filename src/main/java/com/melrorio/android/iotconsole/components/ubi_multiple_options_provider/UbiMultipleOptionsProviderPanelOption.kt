/*
 * Holds a display label plus an optional raw value, which defaults to null.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

data class UbiMultipleOptionsProviderPanelOption(val label: String, val raw: Any? = null)
