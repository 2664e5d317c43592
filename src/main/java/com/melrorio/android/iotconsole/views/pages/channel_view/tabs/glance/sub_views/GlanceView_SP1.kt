/*
 * Renders a scrollable at-a-glance panel for one channel: top panel, live MQTT view, an optional
 * task list, a notice when DRC is enabled, and the channel fields, with a loading placeholder
 * until a combined channel exists. All state sits in top-level MutableState values, so every call
 * of this composable and the helpers below share it. On first composition, combinedChannel is
 * seeded with the given channel and the gauge is computed. Each MQTT message with feeds rebuilds
 * combinedChannel from the channel plus those feeds and recomputes the gauge. Disposal clears
 * everything, and the helpers read fields from combinedChannel, so they give nothing useful before
 * it is set.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.sub_views

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_gauge.UbiGauge
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.channel.UbiChannelLastValue
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.formattedLastValue
import com.melrorio.android.iotconsole.entities.channel.field.formattedLastValueWithUnit
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedFields
import com.melrorio.android.iotconsole.entities.channel.v2.combineLatestFeeds
import com.melrorio.android.iotconsole.entities.channel.v2.isDRCEnabled
import com.melrorio.android.iotconsole.entities.channel.v2.isSupportSchedulers
import com.melrorio.android.iotconsole.services.mqtt.UbiMQTTMessage
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_ChannelFieldsView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_MQTTView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_Tasks
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.components.GlanceView_TopPanel

/**
 * Held outside composition, so these values outlive recomposition and are shared by every caller;
 * gaugeLabel and gaugeDescription are internal so other files in the module can read them.
 */
private val latestMQTTFeeds: MutableState<List<UbiMQTTMessage.Feed>> = mutableStateOf(listOf())
private val gaugeValue: MutableState<Double> = mutableStateOf(0.0)
internal val gaugeLabel: MutableState<String> = mutableStateOf("")
internal val gaugeDescription: MutableState<String> = mutableStateOf("")
private val combinedChannel: MutableState<UbiChannel?> = mutableStateOf(null)

@Composable
fun GlanceView_SP1(channel: UbiChannel, onNavigate:(String) -> Unit) {

  val context = LocalContext.current

  // Seed the combined channel once with the initial channel
  LaunchedEffect(Unit) {

    // Seeds only when nothing is set, so a value already merged from feeds is not replaced.
    if (combinedChannel.value == null) {

      combinedChannel.value = channel
      updateGauge(context)
    }
  }

  LaunchedEffect(latestMQTTFeeds.value) {
  }

  DisposableEffect(Unit) {
    onDispose {

      // Reset on leaving, so a later visit does not start with this channel's gauge or merged
      // values.
      latestMQTTFeeds.value = listOf()
      gaugeValue.value = 0.0
      gaugeLabel.value = ""
      gaugeDescription.value = ""
      combinedChannel.value = null
    }
  }

  Column(
    modifier = Modifier
      .verticalScroll(rememberScrollState())
      .padding(20.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    if (combinedChannel.value != null) {
      GlanceView_TopPanel(combinedChannel.value!!, ComposableSingletons_GlanceView_SP1Kt.`lambda-1`)

      GlanceView_MQTTView(channel) { mqttMsg ->
        latestMQTTFeeds.value = mqttMsg.feeds

        // An empty message still clears latestMQTTFeeds but keeps the previous combined channel
        // and gauge.
        if (latestMQTTFeeds.value.isNotEmpty()) {

          // Merges into the original channel parameter, not into the previous combined value.
          combinedChannel.value = channel.combineLatestFeeds(latestMQTTFeeds.value.map {
            it.asLastValue
          })

          updateGauge(context)
        }
      }

      // Scheduler support is checked on the combined channel, while the DRC check below uses the
      // original channel.
      if (combinedChannel.value?.isSupportSchedulers(context) == true) {

        GlanceView_Tasks(channel = combinedChannel.value!!, onNavigate = onNavigate)
      }

      if (channel.isDRCEnabled()) {
        UbiMessagePanel(
          message = context.getString(R.string.ChannelGlance_DRCEnabled)
        )
      }

      combinedChannel.value?.let {
        GlanceView_ChannelFieldsView(it)
      }

    } else {
      UbiLoadingPlaceHolderView()
    }
  }
}

@Composable
fun Gauge() {

  Box(contentAlignment = Alignment.Center) {
    // Reads the shared gaugeValue, so it redraws whenever updateGauge writes a new value.
    UbiGauge(
      value = gaugeValue.value.toFloat(),
      maxValue = 2500f,
      label = ComposableSingletons_GlanceView_SP1Kt.`lambda-2`,
      currentValueLabel = ComposableSingletons_GlanceView_SP1Kt.`lambda-3`,
      gradientColors = listOf(Color.Green, colorResource(R.color.melroRioAccentColor))
    )
  }
}

/**
 * True only when a switch-like field exists and its computed state is On; a missing field or
 * missing last value gives false.
 */
fun isStateOn(): Boolean {
  return getStateField()?.lastValue?.computedAsSwitchState == UbiChannelLastValue.SwitchState.On
}

/**
 * First computed field with a switch-like unit; null when there is no combined channel or no such
 * field.
 */
fun getStateField(): UbiChannelField? {
  return combinedChannel.value?.computedFields?.firstOrNull { it.unit.isSwitchStateLike }
}
fun stateLabel(context: Context): String {
  return getStateField()?.formattedLastValue(context ) ?: "N/A"
}

fun getPowerField(): UbiChannelField? {
  return combinedChannel.value?.computedFields?.firstOrNull { it.unit.isPowerUnit }
}

/**
 * Three outcomes: "-" when the state is not On, "N/A" when it is On but no power field exists,
 * otherwise the power value with its unit.
 */
fun powerLabel(context: Context): String {
  return if (isStateOn()) {
    if (getPowerField() != null) {
      getPowerField()!!.formattedLastValueWithUnit(context)
    } else {
      "N/A"
    }
  } else {
    "-"
  }
}

/**
 * Example: state On with a power last value of 1200.0 gives 1200.0; On with no last value gives
 * 0.0; Off gives 0.0.
 */
fun getPowerValue(): Double {
  return if (isStateOn() && getPowerField() != null) {
    getPowerField()!!.lastValue?.value ?: 0.0
  } else {
    0.0
  }
}

/**
 * Call after combinedChannel changes. The description always shows the state label, while the
 * label shows power only when the state is On and is empty otherwise.
 */
fun updateGauge(context: Context) {

  gaugeValue.value = getPowerValue()

  if (isStateOn()) {
    gaugeLabel.value = powerLabel(context)
    gaugeDescription.value = stateLabel(context)
  } else {
    gaugeLabel.value = ""
    gaugeDescription.value = stateLabel(context)
  }
}
