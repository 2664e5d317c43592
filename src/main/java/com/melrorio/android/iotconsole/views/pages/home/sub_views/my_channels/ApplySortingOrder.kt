/*
 * Applies a chosen sorting order in three ordered steps: update the Compose state, save its raw
 * value to the preferences store, then clear the dialog flag.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.melrorio.android.iotconsole.entities.channel.v2.SortingOrder
import com.melrorio.android.iotconsole.services.color_scheme.dataStore

internal suspend fun applySortingOrder(
    it: SortingOrder,
    context: Context,
    sortingOrder: MutableState<SortingOrder>,
    preferenceKey: Preferences.Key<String>,
    isPresentedSortingOrder: MutableState<Boolean>
) {
    sortingOrder.value = it
    // edit suspends until the write finishes; if it throws, the new order is already in state but
    // the dialog flag stays true.
    context.dataStore.edit { preferences ->
        preferences[preferenceKey] = it.rawValue
    }
    isPresentedSortingOrder.value = false
}
