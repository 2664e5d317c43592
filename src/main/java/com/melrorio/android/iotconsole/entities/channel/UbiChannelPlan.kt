/*
 * Holds a channel's plan code and plan period, and resolves the plan's metadata from the plan
 * metas held by the shared auth service.
 */
package com.melrorio.android.iotconsole.entities.channel

import android.content.Context
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import java.util.Date

data class UbiChannelPlan(
    val planCode: String?,
    val planStart: Date?,
    val planEnd: Date?
) {
    /**
     * The lookup runs on every read. When no meta has a matching plan_code,
     * UbiChannelPlanMeta.empty is returned.
     */
    val planMeta: UbiChannelPlanMeta
        get() {
            return UbiAuthService.shared().channelPlanMetas.value.firstOrNull {
                it.plan_code == this.planCode
            } ?: UbiChannelPlanMeta.empty
        }

    fun computedLabel(context: Context) = planMeta.computedLabel(context)

    companion object {
        val Empty = UbiChannelPlan(null, null, null)
    }
}
