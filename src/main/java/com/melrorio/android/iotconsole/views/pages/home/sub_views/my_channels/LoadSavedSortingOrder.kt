/*
 * Reads the current preferences snapshot from the context's DataStore and sets the given state to
 * the sorting order saved under the key.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences

import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder
import com.melrorio.android.iotconsole.services.color_scheme.dataStore

import kotlinx.coroutines.flow.first

internal suspend fun loadSavedSortingOrder(context: Context, preferenceKey: Preferences.Key<String>, sortingOrder: MutableState<SortingOrder>) {
    val dataStore = context.dataStore
    val preferences = dataStore.data.first()
    val sortingOrderByKey = preferences[preferenceKey]
    // A missing key, or a stored string that matches no entry's rawValue, falls back to ByStatus.
    val resolvedSortingOrder = SortingOrder.entries.find { it.rawValue == sortingOrderByKey } ?: SortingOrder.ByStatus
    sortingOrder.value = resolvedSortingOrder
}
