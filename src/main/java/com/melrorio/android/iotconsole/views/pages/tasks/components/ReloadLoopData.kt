package com.melrorio.android.iotconsole.views.pages.tasks.components

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.scheduler.UbiScheduler
import com.melrorio.android.iotconsole.views.pages.tasks.form.UbiTaskDataFormLoop

/**
 * Function `reloadLoopData`
 *
 * Description:
 * Loads the loop scheduling data for the given channel and scheduler into the task data form.
 * After loading the data, it triggers a recomposition by updating the reload counter.
 *
 * @param selectedChannel The channel of the task.
 * @param context The Context passed on to the data loading.
 * @param scheduler Instance of `UbiScheduler` whose data is loaded.
 * @param dataFormLoop The mutable state holding the data form for loop scheduling tasks.
 * @param reloadCounter The mutable state used to trigger a recomposition by incrementing the counter.
 *
 * @see loadDataLoop
 */
fun reloadLoopData(
  selectedChannel: UbiChannel,
  context: Context,
  scheduler: UbiScheduler,
  dataFormLoop: MutableState<UbiTaskDataFormLoop>,
  reloadCounter: MutableState<Int>
) {
  // Runs before the counter bump, so a recomposition set off by the new counter value reads the
  // freshly loaded form.
  loadDataLoop(selectedChannel, context, scheduler, dataFormLoop);
  // Int addition wraps from Int.MAX_VALUE to Int.MIN_VALUE. The stored value still differs from
  // the old one, so the change is still signalled.
  reloadCounter.value = reloadCounter.value + 1;
}
