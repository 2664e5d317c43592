/*
 * Shows cached accounts as a bottom sheet dialog where the user can switch to one, long-press one
 * to forget it, or ask to add another. When the panel first composes, loadDataSheet reads the
 * cache into dataState and then sets animateTrigger, which slides the content in. Each row is
 * built by BuildOptionRow. A long press goes to onClickDelete, which edits the same dataState and
 * removes the entry from the cache in the background. Choosing, adding and dismissing are passed
 * back to the caller through onSubmit, onRequestAdd and onClickDismiss.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.extensions.ViewData
import com.melrorio.android.iotconsole.extensions.scaledSize
import com.melrorio.android.iotconsole.services.auth.UbiAuthCacheService
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Renders the dialog and owns its state. The option list lives in dataState, and animateTrigger
 * decides whether the content is visible. The current account is collected from the auth service
 * so that rows can mark which entry is in use.
 */
@Composable
fun UbiCachedAccountProviderPanel(
  dismissOnClickOutside: Boolean = true,
  onClickDismiss: () -> Unit,
  title: String,
  onSubmit: (UbiCachedAccountProviderPanelOption) -> Unit,
  onRequestAdd: () -> Unit
) {
  val context = LocalContext.current
  val coroutineScope = rememberCoroutineScope()
  // Starts false so that AnimatedVisibility has a change to animate when loadDataSheet sets it to
  // true.
  val animateTrigger = remember { mutableStateOf(false) }
  val accountState = UbiAuthService.shared().currentAccount.collectAsState()
  // Pending until loading finishes. Only Ready produces rows, so both Pending and Error show just
  // the title bar.
  val dataState = remember { mutableStateOf<ViewData<DataSheet>>(
    ViewData.Pending) }
  // Keyed on Unit, so the cache is read once when the panel enters composition and not again on
  // recomposition.
  LaunchedEffect(key1 = Unit) {
    launch { loadDataSheet(animateTrigger, context, dataState) }
  }
  // A second scope, separate from coroutineScope, which the long-press deletions use.
  val animateScope = rememberCoroutineScope()
  val enterAnimDuration = 300L
  val exitAnimDuration = 300L
  // Back press and outside taps come through onDismissRequest. Outside taps do so only when
  // dismissOnClickOutside is true.
  Dialog(
    onDismissRequest = { onClickDismissWithAnim(animateScope, onClickDismiss) },
    properties = DialogProperties(
      dismissOnBackPress = true,
      dismissOnClickOutside = dismissOnClickOutside,
      securePolicy = SecureFlagPolicy.Inherit,
      usePlatformDefaultWidth = false
    )
  ) {
    // Inside a Compose dialog the content view's parent provides the dialog window. Setting bottom
    // gravity on it makes the sheet sit at the screen's bottom edge.
    val view = LocalView.current
    (view.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
    val parentHeight = LocalConfiguration.current.screenHeightDp
    // Caps the sheet at 80% of the screen height. For example, a 800dp screen gives 640dp.
    val maxHeight = (parentHeight * 0.8).toInt()
    // The height is fixed to maxHeight, not wrapped, so the rounded background always covers the
    // full 80%. Arrangement.Bottom pushes shorter content down against the bottom edge.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .background(
          color = MaterialTheme.colors.background,
          shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
        )
        .height(maxHeight.dp),
      verticalArrangement = Arrangement.Bottom,
      horizontalAlignment = Alignment.Start
    ) {
      // The enter slide takes 300 ms and starts one full content height below, while the fade-in
      // runs 300 + 500 = 800 ms and so finishes after the slide. The exit reverses the slide over
      // 300 ms with a 300 ms fade.
      AnimatedVisibility(
        visible = animateTrigger.value,
        enter = slideInVertically(
          animationSpec = tween(
            durationMillis = enterAnimDuration.toInt(),
            easing = FastOutLinearInEasing
          ),
          initialOffsetY = { size -> size }
        ) + fadeIn(animationSpec = tween(enterAnimDuration.toInt() + 500)),
        exit = slideOutVertically(
          animationSpec = tween(
            durationMillis = exitAnimDuration.toInt(),
            easing = FastOutLinearInEasing
          ),
          targetOffsetY = { size -> size }
        ) + fadeOut(animationSpec = tween(exitAnimDuration.toInt()))
      ) {
        Column {
          TitleBar(
            onClickDismiss = onClickDismiss,
            onRequestAdd = onRequestAdd,
            title = title
          )
          // Only the option list scrolls, so the title bar stays in place above it.
          Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
          ) {
            when (val value = dataState.value) {
              is ViewData.Ready -> {
                // The long-press lambda captures this option, so a delete removes exactly the row
                // that was pressed.
                value.data.options.forEach { option ->
                  BuildOptionRow(
                    context = context,
                    accountState = accountState,
                    onSubmit = onSubmit,
                    option = option,
                    onLongPress = { onClickDelete(coroutineScope, dataState, option) }
                  )
                }
              }
              else -> {}
            }
          }
        }
      }
    }
  }
}

/**
 * One row per cached account: labelled email, mobile and username lines, a server line, and either
 * a "current" marker or a switch button on the right.
 */
@Composable
internal fun BuildOptionRow(
  context: Context,
  accountState: State<UbiAccount?>,
  onSubmit: (UbiCachedAccountProviderPanelOption) -> Unit,
  option: UbiCachedAccountProviderPanelOption,
  onLongPress: () -> Unit
) {
  // pointerInput is keyed on Unit, so its gesture block is never restarted. Reading the lambda
  // through this updated state makes a long press call the latest onLongPress instead of the one
  // from the first composition.
  val currentOnLongPress = rememberUpdatedState(onLongPress)
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .pointerInput(Unit) {
        detectTapGestures(
          onLongPress = { currentOnLongPress.value() }
        )
      },
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // weight(1f) gives the text column all the width left over after the trailing marker or
      // button, which is why long values ellipsize instead of pushing the button off the row.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        val account = option.email
        // Null and empty values both hide the line. The other two fields follow the same pattern.
        if (!account.isNullOrEmpty()) {
          Row(
            verticalAlignment = Alignment.CenterVertically
          ) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(2.dp),
              verticalAlignment = Alignment.CenterVertically
            ) {
              Text(
                text = stringResource(R.string.Account_Email),
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                maxLines = 1
              )
              Text(
                text = ":",
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                maxLines = 1
              )
            }
            Text(
              text = account,
              color = UbiAppStyle.styleSheet.melroRioTextColor,
              fontSize = 16.sp,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1
            )
          }
        }
        val mobile = option.mobile
        if (!mobile.isNullOrEmpty()) {
          Row(
            verticalAlignment = Alignment.CenterVertically
          ) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(2.dp),
              verticalAlignment = Alignment.CenterVertically
            ) {
              Text(
                text = stringResource(R.string.Account_Mobile),
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                maxLines = 1
              )
              Text(
                text = ":",
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                maxLines = 1
              )
            }
            Text(
              text = mobile,
              color = UbiAppStyle.styleSheet.melroRioTextColor,
              fontSize = 16.sp,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1
            )
          }
        }
        val name = option.username
        if (!name.isNullOrEmpty()) {
          Row(
            verticalAlignment = Alignment.CenterVertically
          ) {
            Row(
              horizontalArrangement = Arrangement.spacedBy(2.dp),
              verticalAlignment = Alignment.CenterVertically
            ) {
              Text(
                text = stringResource(R.string.Account_Username),
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                maxLines = 1
              )
              Text(
                text = ":",
                color = UbiAppStyle.styleSheet.melroRioTextColor,
                fontSize = 16.sp,
                maxLines = 1
              )
            }
            Text(
              text = name,
              color = UbiAppStyle.styleSheet.melroRioTextColor,
              fontSize = 16.sp,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1
            )
          }
        }
        // The fallback label is shown only when all three fields are null. If a field is empty
        // rather than null, its line is hidden and the label is not shown.
        if (option.email == null && option.mobile == null && option.username == null) {
          Text(
            text = option.label,
            color = UbiAppStyle.styleSheet.melroRioTextColor,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
          )
        }
        // Always shown, in smaller secondary-coloured text, whether or not any identity line
        // appeared.
        Text(
          text = option.server(context),
          color = MaterialTheme.colors.secondary,
          fontSize = 11.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
      // Passes the app's current server and the collected current account into the cached entry's
      // comparison. The result decides whether the row is marked current or offers a switch.
      val serverCurrent = option.raw.isEqualsTo(UbiServer.current(context),
        accountState.value)
      // The current entry gets plain green text and no click handler, so only the other entries
      // can be submitted.
      if (serverCurrent)
        // In the switch button, clickable is applied after padding, so the tap area is the padded
        // text inside the coloured background.
        Text(
          text = stringResource(R.string.UbiCachedAccountProviderPanel_Current),
          color = colorResource(R.color.melroRioGreenColor),
          fontSize = 14.sp
        )
      else
        Text(
          modifier = Modifier
            .background(colorResource(R.color.melroRioPrimaryColor),
              RoundedCornerShape(4.dp))
            .padding(8.dp)
            .clickable { onClickOption(onSubmit, option) },
          text = stringResource(R.string.UbiCachedAccountProviderPanel_Switch),
          color = Color.White,
          fontSize = 14.sp
        )
    }
    Divider()
  }
}

/**
 * Wraps a header row in UbiRoundDivider. The header has the title on the left and an add button on
 * the right. The last argument also dismisses.
 */
@Composable
internal fun TitleBar(
  onClickDismiss: () -> Unit,
  onRequestAdd: () -> Unit,
  title: String
) {
  // 标题栏
  UbiRoundDivider(
    UbiRoundDividerMode.WithTitle,
    {
      // The tap detector covers the whole header, so tapping anywhere on it dismisses the panel.
      // The add button's clickable consumes taps on its own area.
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(colorResource(R.color.melroRioPrimaryColor))
          .padding(8.dp)
          .pointerInput(Unit) {
            detectTapGestures(
              onTap = { onClickDismiss() }
            )
          },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          text = title,
          color = MaterialTheme.colors.primaryVariant,
          fontSize = 16.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
        // Takes up the free width so the add button is pushed to the right end.
        Spacer(modifier = Modifier.weight(1.00f))
        Row(
          modifier = Modifier
            .background(colorResource(R.color.melroRioPrimaryColor))
            .padding(start = 8.dp)
            .clickable { onClickAdd(onRequestAdd) },
          verticalAlignment = Alignment.CenterVertically
        ) {
          Icon(
            modifier = Modifier
              .size(scaledSize())
              .padding(end = 5.dp),
            painter = painterResource(R.drawable.plus),
            contentDescription = null,
            tint = MaterialTheme.colors.primaryVariant
          )
          Text(
            text = stringResource(R.string.UbiCachedAccountProviderPanel_Add),
            color = MaterialTheme.colors.primaryVariant,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
          )
        }
      }
    },
    { onClickDismiss() }
  )
}

/**
 * Reads the cached accounts, wraps each one as an option, and publishes the result to the panel
 * state.
 */
private suspend fun loadDataSheet(
  animateTrigger: MutableState<Boolean>,
  context: Context,
  data: MutableState<ViewData<DataSheet>>
) {
  // Any throwable from reading the cache becomes an Error holding its localized message, or an
  // empty string if the message is null. The panel then still opens, showing no rows.
  data.value = try {
    val dataSheet = DataSheet(UbiAuthCacheService().cachedAccounts(context).map { UbiCachedAccountProviderPanelOption(it) })
    ViewData.Ready(dataSheet)
  } catch (ex: Throwable) {
    ViewData.Error(ex.localizedMessage.orEmpty())
  }
  // Set after data is assigned on both paths, so the sheet animates in only once loading has
  // finished, whatever the outcome.
  animateTrigger.value = true
}

/**
 * Removes a row right away and then deletes the cached entry asynchronously. If dataState is not
 * Ready, nothing happens.
 */
internal fun onClickDelete(
  coroutineScope: CoroutineScope,
  dataState: MutableState<ViewData<DataSheet>>,
  option: UbiCachedAccountProviderPanelOption,
) {
  val value = dataState.value
  when (value) {
    is ViewData.Ready -> {
      // Drops every option that compares equal to the pressed one, then replaces the state with a
      // new Ready so that Compose recomposes the list.
      val filtered = value.data.options.filter { it != option }
      dataState.value = ViewData.Ready(DataSheet(filtered))
      // The list is updated before the removal finishes, so the row disappears without waiting for
      // the cache. The entry is identified by its server and user id.
      coroutineScope.launch {
        UbiAuthCacheService().removeFromCache(option.raw.server, option.raw.userId)
      }
    }
    else -> {}
  }
}

private fun onClickAdd(onRequestAdd: () -> Unit) {
  onRequestAdd.invoke()
}

/**
 * Passes the chosen option back to the caller. The panel itself does not dismiss or switch
 * accounts.
 */
private fun onClickOption(
  onSubmit: (UbiCachedAccountProviderPanelOption) -> Unit,
  option: UbiCachedAccountProviderPanelOption
) {
  onSubmit(option)
}

/**
 * Runs the caller's dismiss callback on the given scope from the dialog's dismiss request. Nothing
 * else is done before the callback.
 */
private fun onClickDismissWithAnim(coroutineScope: CoroutineScope, onRequestDismiss: () -> Unit) {
  coroutineScope.async {
    onRequestDismiss()
  }
}
