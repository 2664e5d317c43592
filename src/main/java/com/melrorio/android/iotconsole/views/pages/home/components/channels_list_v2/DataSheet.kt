/*
 * Holds a mutable list of channels, named as the filtered set.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list_v2

import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel

data class DataSheet(var channelsFiltered: List<UbiChannel>)
