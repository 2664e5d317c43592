/*
 * Saves the given VPref field properties onto the channel selected in the list, using the
 * UbiChannel saveVPrefFields extension.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.channels_list

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melrorio.android.iotconsole.entities.channel.UbiChannelVPref
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.saveVPrefFields

fun saveChannelVPrefFields(context: Context, channelVPrefFieldProperties: List<UbiChannelVPref.Companion.FieldProperties>,
                           channelsToShow: MutableState<List<UbiChannel>?>,
                           selectedItemIndex: MutableState<Int?>) {
  // Throws to the caller if either state is null or the index is outside the list, because nothing
  // here catches.
  channelsToShow.value!![selectedItemIndex.value!!].saveVPrefFields(
    context = context,
    fieldsProps = channelVPrefFieldProperties
  )
}
