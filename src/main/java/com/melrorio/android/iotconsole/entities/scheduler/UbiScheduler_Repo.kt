/*
 * Adds remote persistence to schedulers. Status changes and deletion act on an existing scheduler
 * through its channelId and s_id, while Save creates or updates one from a JSON payload. Each
 * function suspends and delegates to UbiRemoteService.singleton.
 */
package com.melrorio.android.iotconsole.entities.scheduler

import android.content.Context
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.scheduler.createChannelScheduler
import com.melrorio.android.iotconsole.services.remote.scheduler.deleteChannelScheduler
import com.melrorio.android.iotconsole.services.remote.scheduler.setChannelSchedulerStatus
import com.melrorio.android.iotconsole.services.remote.scheduler.updateChannelScheduler
import org.json.JSONObject

/**
 * Sends the given status for this scheduler; this function does not change the local object.
 */
suspend fun UbiScheduler.setStatus(context: Context, status: SchedulerStatus) {
    UbiRemoteService.singleton
        .setChannelSchedulerStatus(
            context = context,
            channelId = channelId,
            schedulerId = s_id,
            status = status
        )
}

/**
 * Removes this scheduler remotely, addressed by channelId and s_id.
 */
suspend fun UbiScheduler.delete(context: Context) {
    UbiRemoteService.singleton
        .deleteChannelScheduler(
            context = context,
            channelId = channelId,
            schedulerId = s_id,
        )
}

suspend fun UbiScheduler.Companion.Save(
    context: Context,
    channelId: String,
    schedulerId: String? = null,
    payload: JSONObject,
) {
    // A null id and an empty id both mean a new scheduler, so an empty string creates a scheduler
    // rather than updating one.
    if (!schedulerId.isNullOrEmpty()) {
        UbiRemoteService.singleton
            .updateChannelScheduler(
                context = context,
                channelId = channelId,
                schedulerId = schedulerId,
                payload = payload,
            )
    } else {
        UbiRemoteService.singleton
            .createChannelScheduler(
                context = context,
                channelId = channelId,
                payload = payload,
            )
    }
}
