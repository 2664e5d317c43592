/*
 * A ViewModel for the group page that turns the group fields passed to its constructor into a
 * UbiGroup held in a Compose-observable state. The constructor seeds the state flow and
 * immediately starts a background load. The load reads the fields back from the current state and
 * writes a copy that carries the built group. Failures are reported through the app's dialog
 * dispatcher instead of being thrown.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class UbiGroupPageViewPages(
    context: Context,
    expectGroupId: String?,
    groupName: String?,
    totalChannels: Int?,
    sharedAccessMark: Boolean?
) : ViewModel() {

    /**
     * Seeded with the constructor arguments only, so loadDataSync later reads them back from here
     * rather than from fields; the group is assigned only by a successful load.
     */
    private val _uiState: MutableStateFlow<GroupViewUiState> =
        MutableStateFlow(
            GroupViewUiState(
                expectGroupId,
                groupName,
                totalChannels,
                sharedAccessMark
            )
        )
    private val uiStateFlog: StateFlow<GroupViewUiState> = _uiState.asStateFlow()

    init {
        // Loading begins at construction, using the context passed to the constructor.
        loadData(context)
    }

    @Composable
    public fun uiState(): State<GroupViewUiState> {
        // Composables that call this recompose each time _uiState is given a new value.
        return uiStateFlog.collectAsState()
    }

    private fun loadData(context: Context) {
        // The work runs on the IO dispatcher inside viewModelScope, so clearing the ViewModel
        // cancels a load still in progress.
        viewModelScope.async(Dispatchers.IO) {
            this@UbiGroupPageViewPages.loadDataSync(context)
        }
    }

    public fun reload(context: Context) {
        loadData(context)
    }

    public suspend fun loadDataSync(context: Context) {
        val expectGroupId = uiStateFlog.value.expectGroupId
        val groupName = uiStateFlog.value.groupName
        val totalChannels = uiStateFlog.value.totalChannels
        val sharedAccessMark = uiStateFlog.value.sharedAccessMark
        // A UbiGroup needs all four values, so one null is enough to show an error dialog and
        // return with the state unchanged.
        if (expectGroupId == null || groupName == null || totalChannels == null || sharedAccessMark == null) {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context,
                Exception("No expected group id.")
            )
            return
        }
        try {
            val group = UbiGroup(expectGroupId, groupName, totalChannels.toInt(), sharedAccessMark)
            // copy keeps the seeded fields and swaps in only the new group.
            _uiState.value = uiStateFlog.value.copy(
                group = group
            )
        } catch (e: Exception) {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context,
                e
            )
        }
    }
}
