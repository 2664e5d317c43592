package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_channels

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

/**
 * @Description Immutable Data class for holding channels loaded from repository.
 * @Remarks     This is a kotlin data class. Kotlin data class literally means a class whose ONLY responsibility is to hold data.
 */
data class UbiMyChannelsListUiState(
    val channels: List<UbiChannel>? = null
)
