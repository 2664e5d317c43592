/*
 * Holds the list of panel options as one immutable value.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

data class DataSheet constructor(
    val options: List<UbiCachedAccountProviderPanelOption>
){}
