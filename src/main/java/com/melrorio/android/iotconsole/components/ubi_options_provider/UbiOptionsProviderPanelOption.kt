/*
 * One selectable panel entry: a label, a random id by default, and an optional attached value.
 */
package com.melrorio.android.iotconsole.components.ubi_options_provider

import java.util.UUID

data class UbiOptionsProviderPanelOption(val id: UUID = UUID.randomUUID(), val label: String, val raw: Any? = null)
