/*
 * Builds the account about screen in Jetpack Compose: a scaffold whose body receives the shared
 * web view state, the alpha-channel flag and the app settings, along with helpers that open the
 * legal pages, the web console and the portal. BuildRow draws one labelled row, and its click
 * handling, copy button and chevron all depend on whether an action is given and enabled.
 * Switching the alpha channel runs on the IO dispatcher: it saves the inverted flag and then
 * reloads the account with it, while a loading indicator is shown.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.UbiAppLocalSettings
import com.melrorio.android.iotconsole.components.misc.HelpButtonContent
import com.melrorio.android.iotconsole.components.misc.UbiHelpButton
import com.melrorio.android.iotconsole.components.ubi_copy_button.UbiCopyButton
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.auth.reloadAccount
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Created once at file level, so every UbiAccountAboutView instance and every recomposition read
 * the same UbiWebViewState; outside code sees only the read-only view below.
 */
private val ubiWebViewStateFlow = MutableStateFlow(UbiWebViewState())
internal val ubiWebViewState: StateFlow<UbiWebViewState> = ubiWebViewStateFlow.asStateFlow()

class UbiAccountAboutView {
    @Composable
    fun Compose(onNavigateBack: () -> Unit) {
        val coroutineScope = rememberCoroutineScope()
        val scaffoldState = rememberScaffoldState()
        // Collected as Compose State, so the screen recomposes whenever the flow holds a new state
        // object.
        val webViewState = ubiWebViewState.collectAsState()
        val context = LocalContext.current
        val interactionSource = remember { MutableInteractionSource() }

        val appSettings = UbiAppLocalSettings.getInstance(context)
        // Remembered across recompositions but starts false on each new entry into composition,
        // until the watcher reads the stored value.
        val isAlpha = remember { mutableStateOf(false)}

        // Runs once when the screen enters composition and keeps isAlpha following the stored
        // flag. Until the flag is read, isAlpha stays false, so the first frame can show the
        // channel as off.
        LaunchedEffect(Unit) {
                // 在这里执行初始化逻辑
            watchAlphaChannel(appSettings, isAlpha)
        }

        // The top bar builder returns a composable lambda, which is then invoked; the body also
        // receives a fixed text string for display.
        Scaffold(
            scaffoldState = scaffoldState,
            topBar = { AboutNavBarContent(onNavigateBack)() },
            content = { ComposeContent(it, context, coroutineScope, webViewState, isAlpha, appSettings,"辽ICP备14013544号-8A", interactionSource ) }
        )

    }

    companion object {
    /**
     * Reads the current value of isAlpha and saves its inverse, then reloads the account for that
     * channel. For example, false becomes true, so setAlphaChannel(true) and
     * reloadAccount(useAlphaChannel = true) run. isAlpha itself is not written here.
     */
    internal fun onToggleAlphaChannel(coroutineScope: CoroutineScope, appSettings: UbiAppLocalSettings, context: Context, isAlpha:  MutableState<Boolean>) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                UbiApp.singleton.dialogEventDispatcher.showLoading()
                // The pause happens after the loading indicator appears and before the flag is
                // read or saved.
                delay(500)
                val alpha: Boolean = !isAlpha.value
                appSettings.setAlphaChannel(alpha)
                val authService = UbiAuthService.shared()
                authService.reloadAccount(context, useAlphaChannel = alpha)
            } catch (e: Exception) {
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
                UbiApp.singleton.dialogEventDispatcher.showError(context, e)
            } finally {
                // Runs on both the success and failure paths, so the indicator is hidden after the
                // reload ends either way.
                UbiApp.singleton.dialogEventDispatcher.hideLoading()
            }
        }
    }
    }

    // Draws a full-width row with the label, an optional help button, a right-aligned single-line
    // value, an optional copy button and a chevron, followed by an optional divider.
    @Composable
    fun BuildRow(
        label: String,
        labelColor: Color = MaterialTheme.colors.secondary,
        value: Any? = null,
        valueColor: Color = UbiAppStyle.styleSheet.melroRioTextColor,
        description: String? = "",
        bottomBorderVisible: Boolean = true,
        allowedCopy: Boolean = false,
        actionEnabled: Boolean = true,
        action: (() -> Unit)? = null,
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        // Keyed on actionEnabled and action, so the click lambda is rebuilt only when these
        // change. It is a no-op when there is no action or it is disabled.
        val onClickAction = remember(actionEnabled, action) {
            if (action != null && actionEnabled) {
                { action() }
            } else {
                {  }
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = actionEnabled,
                    onClick = onClickAction
                )
                .padding(12.dp)
        ) {

            Text(
                label,
                color = labelColor,
                fontSize = 16.sp,
            )
            // Both the default empty description and null skip the help button.
            if (description != "" && description != null) {
                UbiHelpButton(
                    title = label,
                    content = HelpButtonContent.Text(description)
                )
            }

            Spacer(modifier = Modifier.padding(end = 5.dp))
            // weight(1f) gives the value box all the width left after the label and the trailing
            // icons, so long values are cut with an ellipsis.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End,
                    modifier = Modifier.fillMaxWidth(),

                    ) {
                    // Values that are neither String nor AnnotatedString, including null, render
                    // nothing here.
                    if (value is String) {
                        Text(
                            value,
                            color = valueColor,
                            fontSize = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    } else if (value is AnnotatedString) {
                        Text(
                            value,
                            color = valueColor,
                            fontSize = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }

            Box {
                if (allowedCopy) {
                    // Only plain String values get a copy button, so an AnnotatedString stays
                    // uncopyable even with allowedCopy set.
                    if (value is String) {
                        UbiCopyButton(value)
                    }
                }
                // Uses the same condition as the click lambda, so the chevron appears only on rows
                // that react to taps.
                if (action != null && actionEnabled) {
                    Icon(
                        painter = painterResource(id = R.drawable.chevron_forward),
                        contentDescription = null,
                        modifier = Modifier
                            .size(14.dp)
                            .padding(start = 4.dp),
                        tint = MaterialTheme.colors.secondary,
                    )
                }
            }
        }
        // Placed after the Row rather than inside it, so the divider spans the full width below
        // the row.
        if (bottomBorderVisible) {
            Divider()
        }
    }

    internal fun onClickServiceTerms(context: Context, coroutineScope: CoroutineScope, webViewState: UbiWebViewState) {
        // openServiceTerms suspends, so it has to run inside the given scope instead of directly
        // in the click handler.
        coroutineScope.launch {
            openServiceTerms(context, webViewState)
        }
    }

    internal fun onClickPrivacy(context: Context, coroutineScope: CoroutineScope, webViewState: UbiWebViewState) {
        coroutineScope.launch {
            openPrivacy(context, webViewState)
        }
    }

    internal fun onClickWebConsole(coroutineScope: CoroutineScope, context: Context) {
        // Launching defers the intent until after the click handler returns; it runs on the
        // scope's dispatcher.
        coroutineScope.launch {
            openWebConsole(context)
        }
    }

    internal fun onClickPortal(coroutineScope: CoroutineScope, context: Context) {
        coroutineScope.launch {
            openPortal(context)
        }
    }
}
