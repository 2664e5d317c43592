/*
 * Shows a channel's virtual fields as a page tab and provides the actions to create, edit and
 * delete them. The composable sets the page menu to a single create entry, copies the channel's
 * virtual fields into the shared virtualFields state and passes the channel, navigation, scope and
 * context to the content inside a pull-to-refresh scaffold. Creating and editing go through
 * editVirtualField, which only builds a navigation route. Deleting is a suspend flow: confirm,
 * show loading, delete by virtualId, announce the change, then show a snack, with the loading
 * indicator hidden at the end.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields

import android.content.Context

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.deleteVirtualField
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.menuItems
import com.melrorio.android.iotconsole.views.pages.channel_view.menu.UbiChannelPageMenuItem
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

import kotlinx.coroutines.delay

// Virtual fields of the currently shown channel; null until the channel is loaded.
val virtualFields: MutableState<List<UbiChannelField>?> = mutableStateOf(null)

/**
 * Pull-to-refresh calls onReloadChannel with the current context. A new channel passed in on
 * recomposition re-runs only the channel-keyed effect.
 */
@Composable
fun UbiChannelVirtualFieldsView(
    modifier: Modifier = Modifier,
    channel: UbiChannel,
    onNavigate: (String) -> Unit,
    onReloadChannel: suspend (Context) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val scaffoldState = rememberScaffoldState()

    // Keyed on Unit, so it runs once when the view enters composition. The menu action keeps the
    // channel value captured at that point.
    LaunchedEffect(Unit) {
        menuItems.value = listOf(
            UbiChannelPageMenuItem(
                key = "add-virtual-field",
                label = R.string.VirtualField_Operation_Create,
                icon = R.drawable.plus,
                action = {
                    editVirtualField(channel = channel, onNavigate = onNavigate)
                }
            )
        )
    }

    // Keyed on channel, so each new channel object copies its list into the shared state again.
    LaunchedEffect(channel) {
        virtualFields.value = channel.virtualFields
    }

    Scaffold(scaffoldState = scaffoldState)
    { innerPaddings ->
        PageHelper.BuildPullRefreshBox(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPaddings),
            onRefresh = onReloadChannel
        ) {
            // The remembered scope lets the content launch suspend work such as
            // deleteVirtualField.
            VirtualFieldsContent(
                channel = channel,
                onNavigate = onNavigate,
                scope = scope,
                context = context
            )
        }
    }
}

/**
 * Only builds a route and calls onNavigate. Nothing is saved here.
 */
fun editVirtualField(
    channel: UbiChannel,
    virtualField: UbiChannelField? = null,
    onNavigate: (String) -> Unit
) {
    // With no field given, the route uses the fixed key "0". Otherwise it uses virtualField.key.
    if (virtualField == null) {
        onNavigate(UbiNavRoute.channelVirtualField.urlVirtualField(channel.channelId, "0"))
    } else {
        onNavigate(
            UbiNavRoute.channelVirtualField.urlVirtualField(
                channel.channelId,
                virtualField.key
            )
        )
    }
}

/**
 * Failures are turned into dialogs, so nothing is thrown to the caller.
 */
suspend fun deleteVirtualField(context: Context, virtualField: UbiChannelField) {
    try {
        val confirmed = UbiApp.singleton.dialogEventDispatcher.showConfirm(
            message = context.getString(
                R.string.VirtualField_Operation_Remove_Confirm,
                virtualField.computedLabel
            ),
            okButtonText = context.getString(R.string.Confirm)
        )

        // Throwing here skips the rest, and the catch stays silent for this error. The finally
        // block still calls hideLoading, even though showLoading was never called on this path.
        if (!confirmed) {
            throw UbiError.UserCancelled
        }

        UbiApp.singleton.dialogEventDispatcher.showLoading()

        // Keeps the loading indicator up for at least 500 ms before the key check and delete.
        delay(500)

        val key = virtualField.virtualId
        // A null or empty virtualId stops the delete before any request is made, and NotFound is
        // shown through showError.
        if (key.isNullOrEmpty()) {
            throw UbiError.NotFound
        }
        UbiChannelField.deleteVirtualField(context, key)

        // Sent only after deleteVirtualField returns without throwing.
        UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)

        UbiApp.singleton.dialogEventDispatcher.showSnack(
            context.getString(
                R.string.VirtualField_Operation_Remove_Success,
                virtualField.computedLabel
            )
        )

    } catch (ex: Exception) {
        // Every other exception, including NotFound, reaches showError.
        if (ex !is UbiError.UserCancelled) {
            UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
        }
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
