/*
 * Loads the user's SIM cards and runs delete and unfollow on a single card. listAll fetches
 * channels, the raw SIM card list and renewal settings in parallel, then joins them per card by
 * channel ID and ICCID. delete and unfollow require a non-empty ICCID before calling the remote
 * service.
 */
package com.melrorio.android.iotconsole.entities.sim_card

import android.content.Context

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.allChannels
import com.melrorio.android.iotconsole.entities.renewals.UbiRenewals
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.sim_card.deleteSIMCard
import com.melrorio.android.iotconsole.services.remote.sim_card.listAllSIMCards
import com.melrorio.android.iotconsole.services.remote.sim_card.unfollowSIMCards

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

/**
 * coroutineScope ties the three async calls together, so if any one fails the others are cancelled
 * and the exception reaches the caller.
 */
suspend fun UbiSIMCard.Companion.listAll(context: Context): List<UbiSIMCard> = coroutineScope {
    val channelsAsync = async { UbiChannel.allChannels(context) }
    val simCardsAsync = async { UbiRemoteService.singleton.listAllSIMCards(context).parsedResp }
    val renewalsAsync = async { UbiRenewals.get(context) }
    val channels = channelsAsync.await()
    val resp = simCardsAsync.await()
    val renewals = renewalsAsync.await()

    // optJSONArray gives null when "iccid_list" is absent or not an array, and both cases yield an
    // empty list rather than an error.
    val cardsJsonArray = resp.optJSONArray("iccid_list") ?: return@coroutineScope emptyList()

    buildList {
        val count = cardsJsonArray.length()
        for (i in 0 until count) {
            // Entries that are not JSON objects are skipped, so the result can be shorter than the
            // array.
            val cardJsonObj = cardsJsonArray.get(i) as? JSONObject ?: continue
            val data = Data.fromJSONObject(cardJsonObj)
            add(
                UbiSIMCard(
                    data = data,
                    channel = channels.find { it.channelId == data.channelId },
                    autoRenewEnabled = renewals.isSIMCardAutoRenewEnabled(data.iccid)
                )
            )
        }
    }
}

fun UbiSIMCard.delete(context: Context) {
    // Null and empty ICCIDs are both rejected before any network call.
    val iccid = data.iccid?.ifEmpty { null } ?: throw UbiError.UnexpectedWithMessage("No available ICCID")
    UbiRemoteService.singleton.deleteSIMCard(context, iccid)
}

fun UbiSIMCard.unfollow(context: Context) {
    val iccid = data.iccid?.ifEmpty { null } ?: throw UbiError.UnexpectedWithMessage("No available ICCID")
    // The remote call takes a list, so the single ICCID is wrapped in one.
    UbiRemoteService.singleton.unfollowSIMCards(context, listOf(iccid))
}
