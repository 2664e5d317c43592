/*
 * Renders a channel's settings screen as one pull-to-refresh list with a basic section, a sync
 * section split into ungrouped and constraint-grouped features, and an advanced section of mod
 * features. UbiChannelSettingsView computes the feature lists from the channel and context, then
 * hands each feature to BuildSyncRow or BuildModRow. Those builders show a platform-only row when
 * the channel reports the feature as platform-only, and otherwise pick an item composable by
 * feature. Three top-level state flows hold the confirmation, text-input and safety-interlock
 * provider state. The view collects them and passes the same values both to the rows and to the
 * provider composables drawn after the list.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider.UbiSafetyInterlockSheetProviderModifier
import com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider.UbiSafetyInterlockSheetProviderState
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProvider
import com.melrorio.android.iotconsole.components.ubi_system_confirmations_provider.UbiSystemConfirmationsProviderState
import com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider.UbiTextInputSheetProviderModifier
import com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider.UbiTextInputSheetProviderState
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computeGroupConstrainedFeatures
import com.melrorio.android.iotconsole.entities.channel.v2.computeInvolvedConstrainedFeatures
import com.melrorio.android.iotconsole.entities.channel.v2.features
import com.melrorio.android.iotconsole.entities.channel.v2.isFeaturePlatformOnly
import com.melrorio.android.iotconsole.entities.product_table.UbiProductProfile
import com.melrorio.android.iotconsole.entities.product_table.mod
import com.melrorio.android.iotconsole.entities.product_table.sync
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemFnDp
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemFrequency
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemModLEDMode
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemModule
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemModuleForLength
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemModuleForResistance
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemModuleForSafetyInterlock
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemPlatformOnly
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemSignal
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.components.UbiChannelSettingsItemSyncAcc
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * These flows are top-level properties, so they are created once for the process, not once per
 * composition. Every instance of UbiChannelSettingsView, and every return to it, reads the same
 * provider state, and nothing in this file resets them. Only the read-only asStateFlow views are
 * used below, and nothing here writes to the mutable flows.
 */
private val ubiSystemConfirmationsProviderStateFlow = MutableStateFlow(UbiSystemConfirmationsProviderState())
private val ubiSystemConfirmationsProviderState = ubiSystemConfirmationsProviderStateFlow.asStateFlow()

private val ubiTextInputSheetProviderStateFlow = MutableStateFlow(UbiTextInputSheetProviderState())
private val ubiTextInputSheetProviderState = ubiTextInputSheetProviderStateFlow.asStateFlow()

private val ubiSafetyInterlockSheetProviderStateFlow = MutableStateFlow(UbiSafetyInterlockSheetProviderState())
private val ubiSafetyInterlockSheetProviderState = ubiSafetyInterlockSheetProviderStateFlow.asStateFlow()

/**
 * channel supplies all the data the view renders. onReloadChannel is passed straight to the
 * pull-to-refresh box as its refresh action and runs with a Context receiver. The feature lists
 * below are plain vals, not remembered, so they are recomputed on every recomposition.
 */
@Composable
fun UbiChannelSettingsView(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onReloadChannel: suspend Context.() -> Unit
) {
    // The context is needed because every feature computation on channel below takes a Context.
    val context = LocalContext.current
    val scaffoldState = rememberScaffoldState()

    // collectAsState turns each flow into a recomposition trigger. When any provider flow emits,
    // this view recomposes and rebuilds the feature lists from the channel.
    val systemConfirmationsProviderState by ubiSystemConfirmationsProviderState.collectAsState()
    val textInputSheetProviderState by ubiTextInputSheetProviderState.collectAsState()
    val safetyInterlockSheetProviderState by ubiSafetyInterlockSheetProviderState.collectAsState()

    // The same shape, padding and background are applied to every section Column, so all sections
    // share one look.
    val prefCategoryBgShape = RoundedCornerShape(8.dp)
    val prefContentPadding = PaddingValues(12.dp)
    val prefContentBg = Modifier.background(UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor, prefCategoryBgShape)

    // involvedFeatures is only used as a membership set that removes features from the ungrouped
    // list. groupConstrainedFeatures is mapped group by group into the grouped list.
    val involvedFeatures = channel.computeInvolvedConstrainedFeatures(context)
    val groupConstrainedFeatures = channel.computeGroupConstrainedFeatures(context)
    // For example, with sync = [A, B, C, D], involved = {B, C} and groups = [[C, B]], this
    // gives [A, D] and the grouped list gives [[B, C]].
    val featuresSyncUngrouped = channel.features(context).sync
        .filter { !involvedFeatures.contains(it) }

    // Each group is filtered from the sync list, so rows follow sync order, not the
    // order inside the group. A group with no sync feature gives an empty list and no rows.
    val featuresSyncGrouped = groupConstrainedFeatures.map { group ->
        channel.features(context).sync.filter { group.contains(it) }
    }

    // The effect is keyed on Unit, so it runs once when the view enters composition and empties
    // the shared menuItems. A later recomposition does not run it again.
    LaunchedEffect(Unit) {
        menuItems.value = emptyList()
    }

    // The Scaffold's inner paddings are applied to the refresh box, so the list is laid out within
    // the area the Scaffold leaves for content.
    Scaffold(scaffoldState = scaffoldState) { paddings ->
        PageHelper.BuildPullRefreshBox(
            modifier
                .fillMaxSize()
                .padding(paddings), onRefresh = onReloadChannel) {
            // The whole page is a single item of this LazyColumn, so every section is composed
            // together rather than lazily item by item.
            LazyColumn(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                item {
                    Text(
                        text = stringResource(id = R.string.Channel_Settings_Basic),
                        Modifier.padding(start = 20.dp, top = 12.dp),
                        color = MaterialTheme.colors.secondary,
                        fontSize = 16.sp
                    )
                    // Padding comes before the background in the chain, so the rounded background
                    // is drawn inside a 12dp margin, not under it.
                    Column (Modifier.padding(prefContentPadding) then prefContentBg) {
                        // The basic section always holds exactly this one item.
                        UbiChannelSettingsItemFnDp(
                            channel = channel,
                            systemConfirmationsProviderState = systemConfirmationsProviderState,
                            textInputSheetProviderState = textInputSheetProviderState
                        )
                    }

                    Text(
                        text = stringResource(id = R.string.Channel_Settings_Features_Sync),
                        Modifier.padding(start = 20.dp, top = 12.dp),
                        color = MaterialTheme.colors.secondary,
                        fontSize = 16.sp
                    )

                    // A divider is drawn only when idx is not 0, so dividers separate rows and
                    // never lead. For example, [A, D] gives A, divider, D. The divider after the
                    // loop then separates the last feature from the signal item. The signal item
                    // is always shown, even when there are no ungrouped features, and in that case
                    // no divider comes before it.
                    Column(Modifier.fillMaxSize().padding(prefContentPadding) then prefContentBg) {
                        featuresSyncUngrouped.forEachIndexed { idx, feature ->
                            if (idx != 0) { Divider() }
                            BuildSyncRow(
                                channel = channel,
                                feature = feature,
                                systemConfirmationsProviderState = systemConfirmationsProviderState,
                                textInputSheetProviderState = textInputSheetProviderState
                            )
                        }
                        if (featuresSyncUngrouped.isNotEmpty()) { Divider() }

                        UbiChannelSettingsItemSignal()
                    }

                    // All groups share one Column. Because idx restarts at 0 for each group, no
                    // divider is drawn between groups. For example, [[B, C], [E]] gives B,
                    // divider, C, E. The Column is still drawn when every group is empty, as long
                    // as the outer list has at least one group.
                    if (featuresSyncGrouped.isNotEmpty()) {
                        Column(Modifier.fillMaxSize().padding(prefContentPadding) then prefContentBg) {
                            featuresSyncGrouped.forEach { group ->
                                group.forEachIndexed { idx, feature ->
                                    if (idx != 0) { Divider() }
                                    BuildSyncRow(
                                        channel = channel,
                                        feature = feature,
                                        systemConfirmationsProviderState = systemConfirmationsProviderState,
                                        textInputSheetProviderState = textInputSheetProviderState
                                    )
                                }
                            }
                        }
                    }
                    // Unlike the sync lists, the mod list is read inside the item. The Advance
                    // heading and its section appear only when this list is non-empty.
                    val featuresModAll = channel.features(context).mod

                    if (featuresModAll.isNotEmpty()) {
                        Text(
                            text = stringResource(id = R.string.Channel_Settings_Advance),
                            Modifier.padding(start = 20.dp, top = 12.dp),
                            color = MaterialTheme.colors.secondary,
                            fontSize = 16.sp
                        )
                        Column(Modifier.fillMaxSize().padding(prefContentPadding) then prefContentBg) {
                            featuresModAll.forEachIndexed { idx, feature ->
                                if (idx != 0) { Divider() }
                                BuildModRow(
                                    channel = channel,
                                    feature = feature,
                                    systemConfirmationsProviderState = systemConfirmationsProviderState,
                                    textInputSheetProviderState = textInputSheetProviderState,
                                    safetyInterlockSheetProviderState = safetyInterlockSheetProviderState
                                )
                            }
                        }
                    }

                }
            }
            // The providers sit after the LazyColumn inside the same refresh box, so they receive
            // the same collected state values that were passed to the rows.
            UbiSystemConfirmationsProvider(systemConfirmationsProviderState)
            UbiTextInputSheetProviderModifier(textInputSheetProviderState)
            UbiSafetyInterlockSheetProviderModifier(safetyInterlockSheetProviderState)
        }
    }
}

/**
 * Forwards to the channel extension of the same name. Both row builders call it first, so a
 * platform-only result takes priority over every feature-specific item.
 */
fun isFeaturePlatformOnly(context: Context, channel: UbiChannel, feature: UbiProductProfile.Feature): Boolean {
    return channel.isFeaturePlatformOnly(context, feature)
}

/**
 * Both row builders use this for any feature the channel reports as platform-only, whatever that
 * feature is.
 */
@Composable
fun BuildPlatformOnlyFeature(feature: UbiProductProfile.Feature) {
    UbiChannelSettingsItemPlatformOnly(feature = feature)
}

/**
 * After the platform-only check, SyncAcc is the only sync feature with its own item. Every other
 * feature that reaches this builder is shown as a frequency item, with the confirmation and
 * text-input state.
 */
@Composable
fun BuildSyncRow(channel: UbiChannel,
                 feature: UbiProductProfile.Feature,
                 systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
                 textInputSheetProviderState: UbiTextInputSheetProviderState) {
    val context = LocalContext.current
    if (isFeaturePlatformOnly(context, channel, feature)) {
        BuildPlatformOnlyFeature(feature)
    } else {
        when (feature) {
            UbiProductProfile.Feature.SyncAcc -> UbiChannelSettingsItemSyncAcc(
                channel,
                systemConfirmationsProviderState,
                textInputSheetProviderState
            )
            else ->
                UbiChannelSettingsItemFrequency(channel, feature, systemConfirmationsProviderState, textInputSheetProviderState)
        }
    }
}

/**
 * After the platform-only check, the A and B rope resistance features share one item that takes
 * only text-input state. The rope length items take no provider state. Safety interlock is the
 * only feature given the safety-interlock sheet state. Any other feature, including ones not
 * listed here, falls through to the generic module item.
 */
@Composable
fun BuildModRow(channel: UbiChannel,
                feature: UbiProductProfile.Feature,
                systemConfirmationsProviderState: UbiSystemConfirmationsProviderState,
                textInputSheetProviderState: UbiTextInputSheetProviderState,
                safetyInterlockSheetProviderState: UbiSafetyInterlockSheetProviderState) {
    val context = LocalContext.current
    if (isFeaturePlatformOnly(context, channel, feature)) {
        BuildPlatformOnlyFeature(feature)
    } else {
        when (feature) {
            // The LED mode item is the only explicit mod case that receives both the confirmation
            // and the text-input state.
            UbiProductProfile.Feature.ModLEDMode -> UbiChannelSettingsItemModLEDMode(channel, feature, systemConfirmationsProviderState, textInputSheetProviderState)
            UbiProductProfile.Feature.ModA_rope_resistance -> UbiChannelSettingsItemModuleForResistance(
                channel,
                feature,
                textInputSheetProviderState
            )
            UbiProductProfile.Feature.ModB_rope_resistance -> UbiChannelSettingsItemModuleForResistance(
                channel,
                feature,
                textInputSheetProviderState
            )
            UbiProductProfile.Feature.ModA_rope_length -> UbiChannelSettingsItemModuleForLength(channel, feature)
            UbiProductProfile.Feature.ModB_rope_length -> UbiChannelSettingsItemModuleForLength(channel, feature)
            UbiProductProfile.Feature.ModSafetyInterlock -> UbiChannelSettingsItemModuleForSafetyInterlock(channel, feature, safetyInterlockSheetProviderState)
            else ->
                UbiChannelSettingsItemModule(
                    channel,
                    feature,
                    systemConfirmationsProviderState,
                    textInputSheetProviderState
                )
        }
    }
}
