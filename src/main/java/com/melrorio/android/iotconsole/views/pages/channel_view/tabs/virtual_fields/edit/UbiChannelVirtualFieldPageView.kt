/*
 * Builds the page that creates or edits one virtual field of a channel and saves it. The view
 * model, chosen by the id and type arguments, supplies the channel and the field; once both are
 * non-null, loadData fills the shared form with source function options, field options and, for an
 * existing field, its current values, and then raises a reload counter. The form, the label and
 * unit text states and the counter are all passed to the page column, and goAhead copies the text
 * states into the form before validating and saving. Leaving the page resets all of these states.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelFieldSourceFunction
import com.melrorio.android.iotconsole.entities.channel.field.computedLabel
import com.melrorio.android.iotconsole.entities.channel.field.hasVirtualId
import com.melrorio.android.iotconsole.entities.channel.field.saveVirtualFieldOfChannel
import com.melrorio.android.iotconsole.entities.channel.field.unit
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.availableFieldsNoVirtual
import com.melrorio.android.iotconsole.entities.channel.v2.computedFields
import com.melrorio.android.iotconsole.entities.channel.v2.computedLabel
import com.melrorio.android.iotconsole.entities.channel.v2.getFreeVirtualFieldKeys
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.views.pages.PageHelper
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Button content for a row: a single text showing the Submit string resource.
 */
internal val submitButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.Submit))
}

@Composable
fun UbiChannelVirtualFieldPageView(
    context: Context,
    arguments: Bundle?,
    onNavigateBack: () -> Unit,
    model: UbiChannelVirtualFieldPageViewModel = viewModel(
        // Keyed by the channel id and the field ("0" for a new one), so each field gets its own
        // model.
        key = "${arguments?.getString("id")}/${arguments?.getString("type")}",
        factory = object : ViewModelProvider.Factory {
            // A type argument of "0" means a new field, so the model gets a null field id. Any
            // other value, including null when the argument is absent, is passed through as the
            // field id. The result is cast to T without checking the requested class.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val id = arguments?.getString("id")
                val fieldId = arguments?.getString("type")
                return if (fieldId == "0") {
                    UbiChannelVirtualFieldPageViewModel(context, id, null)
                } else {
                    UbiChannelVirtualFieldPageViewModel(context, id, fieldId)
                } as T
            }

        }
    ),
) {
    val coroutineScope = rememberCoroutineScope()
    val scaffoldState = rememberScaffoldState()
    // The channel and the field are read from the model's UI state on each composition; either may
    // be null until the model has them.
    val uiStateObservable = model.uiState()
    val channel = uiStateObservable.value.channel
    val virtualField = uiStateObservable.value.virtualField
    val fieldLabelState = remember { mutableStateOf("") }
    val fieldUnitState = remember { mutableStateOf("") }
    val form = remember { mutableStateOf(UbiVirtualFieldDataForm.empty) }
    val reloadCountState = remember { mutableStateOf(0) }
    // The order of cases matters. No channel means the page is loading, and a field with a virtual
    // id is being updated. Any other case, including a field that is still null, gets the create
    // title.
    val pageTitle = when {
        channel == null -> context.getString(R.string.Loading)
        virtualField?.virtualId != null -> "${
            channel.computedLabel
        } / ${
            context.getString(R.string.VirtualField_Operation_Update, virtualField.computedLabel)
        } "

        else -> "${
            channel.computedLabel
        } / ${
            context.getString(R.string.VirtualField_Operation_Create)
        } "
    }

    // Source function options are fetched off the main thread. If that fails, the error is shown
    // and loading carries on, so the form keeps the options it had before.
    suspend fun loadData(channel: UbiChannel, virtualField: UbiChannelField) {
        try {
            val all = withContext(Dispatchers.IO) {
                UbiChannelFieldSourceFunction.all(context)
            }
            form.value.sourceFunctionOptions = all
        } catch (e: Exception) {
            UbiApp.singleton.dialogEventDispatcher.showError(
                context = context,
                error = e,
            )
        }
        form.value.fieldOptions = channel.availableFieldsNoVirtual
        // Anything other than the empty field is treated as an existing field to edit. Label and
        // unit are written to both the form and the separate text states, because goAhead later
        // copies the text states back over the form.
        if (virtualField != UbiChannelField.empty()) {
            form.value.label.value = virtualField.name ?: ""
            form.value.unit.value = virtualField.unit.label
            fieldLabelState.value = form.value.label.value
            fieldUnitState.value = form.value.unit.value

            // The saved function is matched by funcNameNoPrefix. If none matches, the first option
            // is used, and with no options at all the empty function is used.
            form.value.sourceFunction.value =
                form.value.sourceFunctionOptions.firstOrNull { it.funcNameNoPrefix == virtualField.virtualSourceFunction.funcNameNoPrefix }
                    ?: form.value.sourceFunctionOptions.firstOrNull()
                            ?: UbiChannelFieldSourceFunction.empty
            // X and Y are matched by key against the function's first and second parameter, and a
            // missing parameter or unknown key falls back to computed field 0 or 1. For example,
            // params ["a", "b"] select the computed fields keyed "a" and "b".
            form.value.fieldX.value =
                channel.computedFields.firstOrNull { it.key == virtualField.virtualSourceFunction.funcParams.getOrNull(0) }
                    ?: channel.computedFields[0]
            form.value.fieldY.value =
                channel.computedFields.firstOrNull { it.key == virtualField.virtualSourceFunction.funcParams.getOrNull(1) }
                    ?: channel.computedFields[1]
        } else { // insert mode
            form.value.sourceFunction.value =
                form.value.sourceFunctionOptions.firstOrNull() ?: UbiChannelFieldSourceFunction.empty
            // With fewer than two computed fields the indexing throws and the error is shown. With
            // exactly one field, fieldX is already set when fieldY fails.
            try {
                form.value.fieldX.value = channel.computedFields[0]
                form.value.fieldY.value = channel.computedFields[1]
            } catch (e: Exception) {
                UbiApp.singleton.dialogEventDispatcher.showError(
                    context = context,
                    error = e,
                )
            }
        }
    }

    // Runs again whenever the channel or the field changes. The counter goes up only after
    // loadData returns, so the column gets a new count once the form is filled.
    LaunchedEffect(channel, virtualField) {
        if (channel != null && virtualField != null) {
            loadData(channel, virtualField)
            reloadCountState.value++
        }
    }

    // Keyed on Unit, so the effect starts once on entering, and its reset runs only when the page
    // leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            // reset the page state when leaving
            reloadCountState.value = 0
            form.value = UbiVirtualFieldDataForm.empty
            fieldLabelState.value = ""
            fieldUnitState.value = ""
        }
    }

    // Both the back action and the close button call onNavigateBack.
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            UbiNavigationBar(
                title = pageTitle,
                onNavigateBack = onNavigateBack,
                closeButtonCallback = {
                    onNavigateBack()
                },
                closeButtonIcon = R.drawable.multiply,
                closeButtonIconSize = 14.dp
            )
        },
        content = { innerPaddings ->
            PageHelper.BuildPullRefreshBox(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPaddings),
                // Pulling does not reload: the form keeps what the user has entered.
                onRefresh = UbiChannelVirtualFieldContextAction(),
                content = {
                    UbiChannelVirtualFieldPageColumn(
                        fieldLabelState,
                        fieldUnitState,
                        form,
                        reloadCountState,
                        coroutineScope,
                        channel,
                        virtualField,
                        onNavigateBack,
                        context
                    ).Content()
                }
            )
        }
    )
}

/**
 * Validates the form and saves the virtual field, then leaves the page. Label and unit come from
 * their own text states; any failure is shown as an error and the page stays open.
 */
suspend fun goAhead(
    context: Context,
    form: MutableState<UbiVirtualFieldDataForm>,
    fieldLabelState: MutableState<String>,
    fieldUnitState: MutableState<String>,
    channel: UbiChannel,
    virtualField: UbiChannelField,
    onNavigateBack: () -> Unit,
) {
    try {
        // Label and unit are taken from the text states before validation, overwriting whatever
        // values the form held.
        form.value.label.value = fieldLabelState.value
        form.value.label.validate()
        form.value.unit.value = fieldUnitState.value
        form.value.unit.validate()
        form.value.sourceFunction.validate()
        // X and Y are checked only when the chosen function takes parameters; a function without
        // parameters is saved without checking them.
        if (form.value.sourceFunction.value.funcParams.isNotEmpty()) form.value.fieldX.validate()
        if (form.value.sourceFunction.value.funcParams.isNotEmpty()) form.value.fieldY.validate()

        // The loading indicator is shown only after validation passes. hideLoading in finally
        // still runs on every path, including an exception thrown before this point.
        UbiApp.singleton.dialogEventDispatcher.showLoading()
        delay(500)
        val parameters: MutableMap<String, Any> =
            form.value.asJSONObject().toMutableMap()
        // A field without a virtual id is new and gets the first free virtual field key as
        // field_name. With no free key, first() throws, and UbiError.NoAvailableVirtualFieldKey is
        // raised instead.
        if (!virtualField.hasVirtualId) {
            val newField = try {
                channel.getFreeVirtualFieldKeys().first()
            } catch (e: Exception) {
                throw UbiError.NoAvailableVirtualFieldKey
            }
            parameters["field_name"] = newField
        }
        // The save runs on the IO dispatcher. The success snack and the navigation back happen
        // only if the save returns without throwing.
        withContext(Dispatchers.IO) {
            UbiChannelField.saveVirtualFieldOfChannel(
                context = context,
                channelId = channel.channelId,
                virtualId = virtualField.virtualId,
                payload = parameters
            )

        }
        UbiApp.singleton.dialogEventDispatcher.showSnack(context.getString(R.string.VirtualField_Operation_Save_Success))
        onNavigateBack()
    } catch (e: Exception) {
        UbiApp.singleton.dialogEventDispatcher.showError(
            context = context,
            error = e,
        )
    } finally {
        UbiApp.singleton.dialogEventDispatcher.hideLoading()
    }
}
