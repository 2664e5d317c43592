/*
 * Serves as a LazyListScope builder that adds one row per scheduler. Each row gets two actions: an
 * update action that launches onClickUpdate on the scope, and a select action that writes the
 * row's index into the shared selected-row state.
 */
package com.melrorio.android.iotconsole.views.pages.tasks.loop

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ItemsBuilder(
    private val schedulers: List<UbiScheduler>,
    private val channel: UbiChannel?,
    private val selectedItemIndex: MutableState<Int?>,
    private val scope: CoroutineScope,
    private val onNavigate: (String) -> Unit,
    private val context: Context
) : (LazyListScope) -> Unit {

    override fun invoke(p: LazyListScope) {
        p.items(schedulers.size) { index ->
            channel?.let {
                val item = schedulers[index]
                BuildRow(item, {
                    scope.launch {
                        onClickUpdate(
                            onNavigate,
                            context,
                            channel,
                            schedulers[index]
                        )
                    }
                }, remember(selectedItemIndex, index) { { selectedItemIndex.value = index } })
            }
        }
    }
}
