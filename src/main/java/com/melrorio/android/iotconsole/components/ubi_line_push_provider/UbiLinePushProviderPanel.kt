/*
 * Shows a bottom-anchored dialog for choosing a language and editing a template text, seeded from
 * initData and returned through onSubmit. File-level flows hold the language rows and error
 * message, and reloadCounter decides whether the list or a loading placeholder is drawn. On
 * entering composition, a DisposableEffect builds rows from Language.values(), selects the row
 * matching initData's language or else the first row, copies the template and bumps reloadCounter.
 * On leaving, it resets all of that. Submitting runs goAhead, which publishes an error for
 * templates over 100 characters and otherwise clears the error and calls onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.ubi_loading_place_holder.UbiLoadingPlaceHolderView
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.error.errorDescription
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * These flows and reloadCounter are top-level, so every composition of this panel in the process
 * reads and writes the same values rather than per-instance state.
 */
internal val _languageRows = MutableStateFlow<List<LanguageRow>>(emptyList())
private val languageRowsFlow: StateFlow<List<LanguageRow>> = _languageRows.asStateFlow()
internal val _errorMessage = MutableStateFlow<String>("")
private val errorMessageFlow: StateFlow<String> = _errorMessage.asStateFlow()
/**
 * Zero means the rows have not been built yet, so the list is drawn only after the
 * DisposableEffect has incremented it.
 */
internal var reloadCounter = mutableStateOf(0)

@Composable
fun UbiLinePushProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (UbiLinePushProviderData) -> Unit,
    initData: UbiLinePushProviderData
) {
    val ctx = LocalContext.current
    val languageRows = languageRowsFlow.collectAsState()
    val errorMessage = errorMessageFlow.collectAsState()
    // Starts from init() and is replaced by initData inside the effect, so the very first frame
    // still holds init values.
    val data = remember { mutableStateOf(UbiLinePushProviderData.init()) }
    val selectedRow = remember { mutableStateOf(LanguageRow.empty(ctx)) }
    val isAnimate = remember { mutableStateOf(false) }
    val template = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        launch {
            isAnimate.value = true
        }
    }

    // Keyed on Unit, so it runs once per entry into composition, and a later change to initData
    // does not reseed the fields.
    DisposableEffect(Unit) {
        data.value = initData
        _languageRows.value = Language.values().map {
            LanguageRow(it.rawValue, it.key, ctx.getString(it.label), 0)
        }
        // If no row's language equals initData's language rawValue, the first row is used instead,
        // and an empty row list leaves selectedRow as LanguageRow.empty.
        val selected = _languageRows.value.firstOrNull { it.language == data.value.language.rawValue }
        val first = _languageRows.value.firstOrNull()
        if (selected != null) {
            selectedRow.value = selected
        }
        else {
            if (first != null) {
                selectedRow.value = first
            }
        }
        template.value = data.value.template
        // Moving from 0 to 1 swaps the loading placeholder for the list below.
        reloadCounter.value += 1
        // Resetting here, including reloadCounter back to 0, makes the next opening show the
        // placeholder until it is reseeded instead of showing stale rows or errors.
        onDispose {
            data.value = UbiLinePushProviderData.init()
            selectedRow.value = LanguageRow.empty(ctx)
            _languageRows.value = emptyList()
            template.value = ""
            reloadCounter.value = 0
            _errorMessage.value = ""
        }
    }

    // onClickDismiss runs inside a coroutine on the composition scope instead of synchronously,
    // and the returned Deferred is not awaited.
    fun onClickDismissWithAnim() {
        scope.async {
            onClickDismiss()
        }
    }

    fun goAhead() {
        // The edited text is written into data before validation, so even a rejected template
        // stays in data.
        data.value.template = template.value

        // A 101-character template sets the error and skips onSubmit, while exactly 100 characters
        // passes.
        if (data.value.template.length > 100) {
            _errorMessage.value = UbiError.MaxLengthExceed.errorDescription(ctx)
            return
        }

        _errorMessage.value = ""
        onSubmit(data.value)
    }

    // Back press, and outside taps when dismissOnClickOutside is true, go through the same dismiss
    // path as the header.
    Dialog(onDismissRequest = {
        onClickDismissWithAnim()
    }, properties = DialogProperties(
        dismissOnBackPress = true,
        dismissOnClickOutside = dismissOnClickOutside,
        securePolicy = SecureFlagPolicy.Inherit,
        usePlatformDefaultWidth = false
    )) {
        (LocalView.current.parent as DialogWindowProvider).window.setGravity(Gravity.BOTTOM)
        // The sheet takes 80 percent of the screen height, so an 800dp screen gives a 640dp panel,
        // truncated toward zero.
        val screenHeight = LocalConfiguration.current.screenHeightDp
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height((screenHeight * 0.8).toInt().dp),
            Arrangement.Bottom,
            Alignment.Start
        ) {
            Column(
                Modifier.fillMaxSize(),
                Arrangement.Top,
                Alignment.Start
            ) {
                // The header content gets the same dismiss callback and the coroutine scope, so
                // its close action behaves like a back press.
                UbiRoundDivider(UbiRoundDividerMode.WithTitle, { UbiLinePushProviderPanelContent({ onClickDismissWithAnim() }, scope) }) {
                    onClickDismissWithAnim()
                }

                Spacer(modifier = Modifier.height(8.dp))

                Row (modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    if (reloadCounter.value == 0) {
                        UbiLoadingPlaceHolderView()
                    } else {
                        LazyColumn (modifier = Modifier.fillMaxSize()) {
                            // The builder returns a LazyListScope lambda that is invoked on this
                            // list. The shared state holders are passed in so the rows can change
                            // the selection, data and template, and goAhead is passed as the
                            // submit action.
                            UbiLinePushProviderPanelListContent(
                                selectedRow,
                                data,
                                template,
                                languageRows,
                                errorMessage,
                                ctx
                            ) { goAhead() }.invoke(this)
                        }
                    }
                }
            }
        }
    }
}
