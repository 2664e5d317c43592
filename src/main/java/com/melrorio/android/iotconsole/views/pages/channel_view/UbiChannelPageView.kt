/*
 * Shows one channel's page: a view model keyed by the channel id loads the channel, the top bar
 * shows its label and the current tab's menu, and a row of round buttons picks which tab view
 * fills the rest. The selected page is mutable state held by the view model. The nav buttons and
 * the detail view write it, and the page view reads it to choose one of the tab composables, or a
 * web view for extended modules. Events from the app-wide event system feed a counter that only
 * the glance tab receives.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.scale
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewV3
import com.melrorio.android.iotconsole.components.ubi_web_view.ubi_h5_engine.UbiH5State
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.entities.extended_module.entryWithDefaultParams
import com.melrorio.android.iotconsole.extensions.string.asLocalizedString
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.channel_view.menu.UbiChannelPageMenuItem
import com.melrorio.android.iotconsole.views.pages.channel_view.menu.UbiChannelPageMenu
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.charts.v3.UbiChannelChartsViewV3
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.detail.UbiChannelDetailView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.glance.UbiChannelGlanceView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.logs.UbiChannelLogsView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.UbiChannelMiscView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.rules.UbiChannelRulesView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.settings.UbiChannelSettingsView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.sharing.UbiChannelSharingView
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.UbiChannelVirtualFieldsView

/**
 * Menu of the channel page on screen: each tab sets it when it is shown, and a page clears it when
 * it opens, so no other channel's menu carries over.
 */
val menuItems = mutableStateOf<List<UbiChannelPageMenuItem>>(listOf())

/**
 * Entry point for one channel: the arguments bundle supplies the id, which is also the view model
 * key, and an optional type. The default factory only runs when no model is stored under that key.
 * So initialPage only takes effect the first time a given channel id is opened in the owning
 * store, and returning to that channel reuses the existing model with its current selected page.
 */
@Composable
fun UbiChannelPageView(
    arguments: Bundle?,
    onNavigate: (String) -> Unit,
    onNavigateBack: ()->Unit,
    onNavigateGateway:(UbiChannel,String)->Unit,
    initialPage: Page = Page.Detail,
    model: UbiChannelPageViewModel = viewModel(
        key = arguments?.getString("id"),
        factory = object : ViewModelProvider.Factory {
            // Called by the provider only when no model exists under the key. A null id gives a
            // null key, so every page opened without an id shares one model.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // create is generic over T, so returning the concrete model needs an unchecked
                // cast; whatever modelClass is asked for, this factory returns the channel model.
                @Suppress("UNCHECKED_CAST")
                return UbiChannelPageViewModel(arguments?.getString("id"), initialPage) as T
            }
        }
    )
) {
    val context = LocalContext.current

    // The type is only passed to the glance tab as its from argument; a missing bundle or a
    // missing type falls back to the fixed default.
    val channelType = arguments?.getString("type") ?: "999"
    val items by menuItems
    // Remembered here, so it restarts at 0 each time the page enters composition; in the code
    // shown, only the event collector is handed this state to change it.
    val forceUpdate = remember { mutableStateOf(0) }
    // Keyed on Unit, so this runs once per entry into composition. Collecting keeps the coroutine
    // alive until the flow ends or the page leaves composition and the effect is cancelled.
    LaunchedEffect(Unit) {
        // The tab shown sets its own menu; another channel's menu must not stay meanwhile.
        menuItems.value = listOf()
        // Reload is called before collection starts, so the first load never waits on an event.
        model.reload(context)
        // Channel and timezone changes reload the channel and bump the refresh counter of the
        // glance tab, so it refreshes even when the channel object looks the same.
        UbiEventSystem.singleton.eventsGeneric.collect(
            UbiChannelEventCollector(model, context, forceUpdate)
        )
    }
    val scaffoldState = rememberScaffoldState()
    // The channel is null until the model has loaded it; meanwhile the title shows the Loading
    // string and the body shows the placeholder.
    val channel = model.uiState().value.channel
    val selectedPage = model.selectedPage
    // Read through the delegate, so any write to selectedPage, from the nav buttons or from the
    // detail view's page selector, recomposes this view and swaps the tab below.
    val selected by selectedPage
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            UbiChannelPageMenu(
                title = channel?.computedLabel ?: context.getString(R.string.Loading),
                menuItems = items,
                onNavigateBack = onNavigateBack,
                imagePainterSize = 18.dp
            )
        },
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .background(color = MaterialTheme.colors.background)
            ) {
                if (channel != null) {
                    val tabIndex by remember { mutableStateOf(0) }
                    // Indicator and divider are empty, so the TabRow draws no marker for its
                    // index; the chosen page is shown only by the buttons' own colours.
                    TabRow(
                        selectedTabIndex = tabIndex,
                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 4.dp),
                        backgroundColor = Color.Transparent,
                        indicator = {},
                        divider = {}
                    ) {
                        // The builder gets the channel and the shared selection state, and the
                        // content it returns is invoked at once inside the row.
                        UbiChannelTopNavBarContent(channel = channel, selected = selectedPage)()
                    }
                    when(selected) {
                        Page.Detail -> UbiChannelDetailView(
                            channel = channel,
                            onReloadChannel = UbiChannelLoadDataSyncAction(model),
                            onNavigateBack = onNavigateBack,
                            onNavigateGateway = onNavigateGateway,
                            // Only switches to pages this channel actually offers
                            ubiNavigateChannelPage = UbiChannelPageSelector(context, channel, selectedPage)
                        )
                        // Glance is the only tab that receives the event counter and the channel
                        // type, so event-driven refreshes reach it alone.
                        Page.Glance -> UbiChannelGlanceView(
                            ubiGenericEventCounter = forceUpdate.value,
                            channel = channel,
                            from = channelType,
                            onReloadChannel = UbiChannelLoadDataSyncAction(model),
                            onNavigate = onNavigate,
                            onNavigateBack = onNavigateBack
                        )
                        // Each remaining tab gets the channel and a reload action wrapping the
                        // model; a new action object is built on every recomposition of this
                        // branch.
                        Page.Charts -> UbiChannelChartsViewV3(channel = channel, onReloadChannel = UbiChannelLoadDataSyncAction(model))
                        Page.Rules -> UbiChannelRulesView(channel = channel, onNavigate = onNavigate, onReloadChannel = UbiChannelLoadDataSyncAction(model))
                        Page.Settings -> UbiChannelSettingsView(channel = channel, onReloadChannel = UbiChannelLoadDataSyncAction(model))
                        Page.VirtualFields -> UbiChannelVirtualFieldsView(channel = channel, onNavigate = onNavigate, onReloadChannel = UbiChannelLoadDataSyncAction(model))
                        Page.Logs -> UbiChannelLogsView(channel = channel, onReloadChannel = UbiChannelLoadDataSyncAction(model), onNavigate = onNavigate)
                        Page.Misc -> UbiChannelMiscView(channel = channel, onReloadChannel = UbiChannelLoadDataSyncAction(model))
                        Page.Sharing -> UbiChannelSharingView(channel = channel, onReloadChannel = UbiChannelLoadDataSyncAction(model))
                        is Page.Extended -> {
                            // Extended pages have no menu, so the previous tab's items must not stay.
                            LaunchedEffect(Unit) {
                                menuItems.value = listOf()
                            }
                            // Not keyed, so switching straight from one extended module to another
                            // keeps the same H5 state while the start string below is rebuilt for
                            // the new module.
                            val h5state = remember {
                                UbiH5State()
                            }
                            // The URL is built once per selected module, with the channel id added
                            // as a parameter. Later changes to the channel do not rebuild it.
                            UbiWebViewV3(
                                initString = remember(selected) { mutableStateOf((selected as Page.Extended).module.entryWithDefaultParams(context,mapOf("channelId" to channel.channelId))) },
                                h5State = h5state,
                                onNavigate = UbiChannelNoOpStringCallback,
                                onNavigateBack = UbiChannelNoOpCallback
                            )
                        }
                        else -> {}
                    }
                } else {
                    UbiLoadingPlaceHolderView()
                }
            }
        }
    )
}



/**
 * Lays out one button per page offered for the channel in a horizontally scrolling row, and writes
 * the tapped page into the shared selection state. The page list is rebuilt from Page.ofChannel on
 * every recomposition, but the fallback check below runs only once, when the bar first enters
 * composition.
 */
@Composable
fun BuildTopNavBar(channel:UbiChannel,selectedPage:MutableState<Page>) {
    val context = LocalContext.current
    val selected = selectedPage.value
    val pages = Page.ofChannel(context,channel)
    val scrollState =  rememberScrollState(0)

    // Fall back to the first offered page when the current one is not available for this channel
    LaunchedEffect(Unit){
        // pages.first() throws if ofChannel returns an empty list, so this relies on each channel
        // offering at least one page. Example: a channel opened with initialPage Glance but
        // offering no Glance page is switched to its first offered page.
        if(!pages.contains(selectedPage.value)){
            selectedPage.value = pages.first()
        }
    }

    // horizontalScroll lets the buttons run past the screen width; scrolling starts from offset 0.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .horizontalScroll(scrollState)
            .fillMaxWidth()
    ) {
        // isSelected compares each page with the value read at the top, so only the page equal to
        // the current selection is highlighted.
        pages.forEach { page ->
            val isSelected = selected == page
            // Keyed by page, so each button keeps the same click lambda across recompositions
            // instead of getting a new one each time.
            val action = remember(page) {
                {
                    selectedPage.value = page
                }
            }
            BuildTopNavButton(
                page = page,
                selected = isSelected,
                action = action,
            )
        }
    }
}

/**
 * Draws one circular icon button with its label underneath; selection changes the circle's fill,
 * the icon tint and the label colour.
 */
@Composable
private fun BuildTopNavButton(page:Page,selected:Boolean,action:()->Unit) {
    val context = LocalContext.current
    // Used for the label only; the icon picks its own tint below, white when selected so it stays
    // visible on the active fill.
    val tintColor = if (selected) colorResource(id = R.color.melroRioBlueColor) else UbiAppStyle.styleSheet.melroRioTextColor
    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .clickable {
               action()
            }
            .padding(6.dp)
    ) {
        // Clipping before the border and background keeps both inside the 42 dp circle.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .border(
                    BorderStroke(0.6.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.12f)),
                    shape = CircleShape,
                )
                .background(if (selected) colorResource(id = R.color.melroRioActiveColor) else Color.Transparent)
        ) {
            // icon may return a drawable resource id or text. Anything that is not an Int is cast
            // to String, so any other type throws a ClassCastException.
            if(page.icon(context) is Int) {
                Icon(
                    painter = painterResource(id = page.icon(context) as Int),
                    contentDescription = page.label(context),
                    modifier = Modifier
                        .padding(10.dp)
                        .size(32.dp)
                        .scale(0.8f)
                        .align(Alignment.Center),
                    tint = if  (selected) Color.White else UbiAppStyle.styleSheet.melroRioTextColor
                )
            } else {
                Text(text = page.icon(context) as String)
            }
        }
        // The label is localized and kept to one line, with an ellipsis when the name is wider
        // than the button.
        Text(
            modifier = Modifier.padding(start = 0.dp, top = 5.dp, end = 0.dp, bottom = 0.dp),
            text = page.label(context).asLocalizedString(context),
            color = tintColor,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(fontSize = 12.sp)
        )
    }
}
