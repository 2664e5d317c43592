/*
 * Click handler: calling it like a plain function launches a coroutine in the given scope, and
 * that coroutine runs DeleteGroupCoroutine for one list position.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteGroupClick(
    private val scope: CoroutineScope,
    private val context: Context,
    private val index: Int,
    private val selectedItemIndex: MutableState<Int?>,
    private val groupsFiltered: MutableState<List<UbiGroup>?>,
) : Function0<Unit> {
    override fun invoke() {
        // launch returns at once, so invoke does not wait for the deletion, and the shared states
        // are read only when the coroutine runs.
        scope.launch {
            DeleteGroupCoroutine(
                context = context,
                index = index,
                selectedItemIndex = selectedItemIndex,
                groupsFiltered = groupsFiltered,
            ).invoke()
        }
    }
}
