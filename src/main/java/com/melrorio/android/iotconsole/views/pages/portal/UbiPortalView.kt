/*
 * Shows a portal page listing the extended modules stored under the Portal path key, keeping only
 * those supported in the current scene. UbiPortalView starts a one-time load that writes into a
 * remembered ViewData state. Each recomposition reads that state and shows a loading placeholder,
 * an error panel, an empty view or the list. In the list, tapping a row builds the module's entry
 * string with default params, URL-encodes it and passes a route built with the module's label to
 * onNavigate.
 */
package com.melrorio.android.iotconsole.views.pages.portal

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.entities.extended_module.IconView
import com.melrorio.android.iotconsole.entities.extended_module.entryWithDefaultParams
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun UbiPortalView(
    onNavigate: (url: String) -> Unit,
) {
    val context = LocalContext.current
    val scaffoldState = rememberScaffoldState()
    val scope = rememberCoroutineScope()
    // The state starts as Pending, so the placeholder shows until loadData replaces it. remember
    // keeps the same state object across recompositions, so the loaded result is not reset.
    val dataState = remember { mutableStateOf<ViewData<List<UbiExtendedModule>>>(ViewData.Pending) }
    // Keyed on Unit, this effect runs once when the view enters composition, not on every
    // recomposition. The load itself runs on Dispatchers.IO through the remembered scope.
    LaunchedEffect(Unit) {
        scope.launch(Dispatchers.IO) {
            loadData(context, dataState)
        }
    }
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = ComposableSingletonsUbiPortalView.lambda_1,
    ) { innerPaddings ->
        Column(
            modifier = Modifier
                .padding(innerPaddings)
                .padding(horizontal = 10.dp)
            ,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val data = dataState.value
            if (data is ViewData.Pending) {
                UbiLoadingPlaceHolderView()
            } else if (data is ViewData.Error) {
                UbiMessagePanel(
                    message = data.error
                )
            } else if (data is ViewData.Ready) {
                val itemKeys = data.data
                // A Ready state with an empty list shows the empty view. loadData also produces
                // this state when no Portal entry exists at all.
                if (itemKeys.isEmpty()) {
                    UbiEmptyDataView()
                } else {
                    BuildDataView(context = context, onNavigate = onNavigate, data = itemKeys)
                }
            }
        }
    }
}

private fun loadData(context: Context, dataState: MutableState<ViewData<List<UbiExtendedModule>>>) {
    // Modules are looked up by the Portal key's rawValue. A missing key yields null, which is
    // handled below.
    val data = UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.Portal.rawValue]
    val readyData = if (data != null) {
        // Only modules whose isSupportByCurrentScene returns true for this context are kept. For
        // example, three modules with one unsupported give Ready with two items.
        ViewData.Ready(data.filter { it.isSupportByCurrentScene(context)})
    } else {
        ViewData.Ready(listOf())
    }
    // Assigning the state's value is what moves the screen out of Pending and triggers
    // recomposition with the new data.
    dataState.value = readyData
}

@Composable
private fun BuildDataView(context: Context, onNavigate: (url: String) -> Unit, data: List<UbiExtendedModule>) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // Items are addressed by position and no keys are supplied, so row identity follows list
        // order.
        items(data.count()) { index ->
            val itemKey = data[index]
            BuildItem(context = context, onNavigate = onNavigate, item = itemKey)
        }
    }
}

@Composable
private fun BuildItem(context: Context, onNavigate: (url: String) -> Unit, item: UbiExtendedModule) {
    // A single radius feeds one shape, which the outer border and the inner background and clip
    // all use, so their outlines line up.
    val cornerRadius = 8
    val cornerRadiusDp = cornerRadius.dp
    val cornerShape = RoundedCornerShape(cornerRadiusDp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 8.dp)
            .border(
                width = 0.6.dp,
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.12f),
                shape = cornerShape,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This inner column paints the element background and clips its content to the same
        // rounded shape, inside the outer border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    shape = cornerShape
                )
                .clip(cornerShape)
                .padding(0.dp)
            ,
        ) {
            // The interaction source is remembered per row. With indication set to null, a tap
            // shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = interactionSource, indication = null) {
                        val data =
                            item.entryWithDefaultParams(context)
                        // The entry string is URL-encoded with UTF-8 so it can be carried inside
                        // the route. For example, a space becomes '+' and '/' becomes %2F.
                        val encodedData =
                            URLEncoder.encode(data, StandardCharsets.UTF_8.toString())
                        val label = item.localizedLabel
                        // The row label and the encoded entry go to viewH5Page.urlVirtualField,
                        // and the resulting string is what onNavigate receives.
                        val url = UbiNavRoute.viewH5Page.urlVirtualField(label, encodedData)
                        onNavigate(url)
                    }
                    .padding(horizontal = 12.dp, vertical = 20.dp)
                ,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The module's icon is confined to a fixed 25dp box, so rows stay the same height
                // whatever the icon draws.
                Box(
                    modifier = Modifier
                        .size(25.dp)
                ) {
                    item.IconView()
                }
                // The text is the same localizedLabel that was passed into the navigation route.
                Text(
                    text = item.localizedLabel,
                    modifier = Modifier
                        .padding(start = 10.dp)
                    ,
                    color = MaterialTheme.colors.secondary,
                    style = TextStyle(
                        fontSize = 16.sp,
                    )
                )
            }
        }
    }
}
