/*
 * Renders a full-width row in a channel's misc tab that shows the channel's timezone setting and
 * lets the user change it. The row shows the custom timezone's label, or the system-default text
 * when the channel has no custom timezone. Tapping the row starts updateTimezone in a coroutine on
 * the IO dispatcher. updateTimezone opens the timezone picker through the provider state, and on a
 * submit it saves the choice onto the channel, broadcasts a channels-changed event and shows a
 * snack. Cancelling ends quietly, any other exception shows an error dialog, and the loading
 * indicator is hidden on every path.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.misc.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiEventSystem
import com.melrorio.android.iotconsole.components.ubi_event_system.UbiGenericEvent
import com.melrorio.android.iotconsole.components.ubi_timezones_provider.UbiTimezonesProviderState
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.computedTimezone
import com.melrorio.android.iotconsole.entities.channel.v2.hasCustomTimezone
import com.melrorio.android.iotconsole.entities.channel.v2.saveTimezone
import com.melrorio.android.iotconsole.services.error.UbiError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun UbiChannelMiscItemTimezone(
  channel: UbiChannel,
  timezonesProviderState: UbiTimezonesProviderState
) {

  val coroutineScope = rememberCoroutineScope()

  val context = LocalContext.current
  val actionTitle = context.getString(R.string.Channel_Timezone_Custom)

  // Null unless the channel has a custom timezone, so the picker opens with no preselection for
  // system-default channels.
  val timezone = if (channel.hasCustomTimezone) channel.computedTimezone else null
  // A custom timezone whose computed value is null still shows a fallback label rather than the
  // system-default text.
  val valueText = if (channel.hasCustomTimezone) (timezone?.label ?: "Unknown Timezone") else context.getString(R.string.SystemDefault)
  // The coroutine is tied to this composition's scope, so it is cancelled if the row leaves the
  // composition.
  val modifier = Modifier.fillMaxWidth().padding(10.dp).clickable {
    coroutineScope.launch(Dispatchers.IO) {
      updateTimezone(context, actionTitle, channel, timezone, timezonesProviderState)
    }
  }

  Row(
    modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
  ) {
    Text(actionTitle, color = MaterialTheme.colors.secondary, fontSize = 16.sp)
    // The help text is empty, so the help button is not shown
    if ("".isNotEmpty()) {
      UbiHelpButton(
        icon = painterResource(R.drawable.link_circle),
        title = actionTitle,
        content = HelpButtonContent.Text(""),
        size = 20.dp
      )
    }
    Spacer(Modifier.weight(1f))
    Text(valueText, fontSize = 16.sp)
    Icon(
      painterResource(R.drawable.chevron_forward),
      null,
      Modifier.size(12.dp),
      MaterialTheme.colors.secondary
    )
  }

}

suspend fun updateTimezone(
  context: Context,
  actionTitle: String,
  channel: UbiChannel,
  timezone: UbiTimezone?,
  timezonesProviderState: UbiTimezonesProviderState
) {
  try {

    // Suspends until the picker closes; any result other than Submit counts as a cancel.
    val result = timezonesProviderState.open(actionTitle, timezone)

    if (result !is UbiTimezonesProviderState.Result.Submit) {
      // Thrown so the catch block skips the error dialog, while the finally block still runs.
      throw UbiError.UserCancelled
    }

    val newTimezone = result.timezone

    UbiApp.singleton.dialogEventDispatcher.showLoading()
    // Keeps the loading indicator on screen for half a second before saving starts.
    delay(500)
    // A submit that carries no timezone saves UbiTimezone.empty instead.
    if (newTimezone != null)
      channel.saveTimezone(context = context, timezone = newTimezone)
    else
      channel.saveTimezone(context = context, timezone = UbiTimezone.empty)
    // Sent only after saveTimezone returns without throwing, so a failed save sends no change
    // event and no snack.
    UbiEventSystem.singleton.sendGeneric(UbiGenericEvent.ChannelsChanged)
    UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.Updated, actionTitle))

  } catch (e: Exception) {
    if (e !is UbiError.UserCancelled) UbiApp.singleton.dialogEventDispatcher.showError(
      context = context, error = e
    )
  } finally {
    // Runs even when the picker was cancelled before showLoading was called.
    UbiApp.singleton.dialogEventDispatcher.hideLoading()
  }
}
