/*
 * Sets animateTrigger to true, then reads the cached accounts through UbiAuthCacheService, wraps
 * each one in a panel option and publishes the options as a Ready DataSheet in dataState.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService

internal fun loadCachedAccounts(
    animateTrigger: MutableState<Boolean>,
    context: Context,
    dataState: MutableState<ViewData<DataSheet>>,
) {
    animateTrigger.value = true
    val cachedAccounts = UbiAuthCacheService().cachedAccounts(context)
    val options = cachedAccounts.map { acc -> UbiCachedAccountProviderPanelOption(acc) }
    // An empty cache still yields Ready, with an empty option list.
    dataState.value = ViewData.Ready(DataSheet(options))
}
