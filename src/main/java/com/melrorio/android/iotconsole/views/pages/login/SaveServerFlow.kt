/*
 * Closes the region sheet before saving, so it stays closed even if saving throws; then it makes
 * the server current.
 */
package com.melrorio.android.iotconsole.views.pages.login

import androidx.compose.runtime.MutableState
import com.melrorio.android.iotconsole.entities.UbiServer

internal suspend fun saveServerFlow(
    server: UbiServer,
    isPresentedRegionSheet: MutableState<Boolean>,
) {
    isPresentedRegionSheet.value = false
    server.save()
    currentServer = server
}
