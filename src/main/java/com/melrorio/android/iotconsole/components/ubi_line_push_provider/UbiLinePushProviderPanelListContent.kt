/*
 * Builds the LINE push provider form as a function object that a lazy list invokes with its
 * LazyListScope. The caller owns every state holder; the item reads them while composing, so
 * changing any of them recomposes the form. The picker and text field write back through the
 * action objects, and the button passes the current data.value to onSubmit.
 */
package com.melrorio.android.iotconsole.components.ubi_line_push_provider

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_input.UbiPicker
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField

// Content of the LINE push provider list; only shown once a reload has happened.
class UbiLinePushProviderPanelListContent (
    private val selectedChannelRow: MutableState<LanguageRow>,
    private val data: MutableState<UbiLinePushProviderData>,
    private val templateState: MutableState<String>,
    private val languageRowsState: State<List<LanguageRow>>,
    private val errorMessageState: State<String>,
    private val context: Context,
    private val onSubmit: (provider: UbiLinePushProviderData)->Unit
): (LazyListScope)->Unit {
    /**
     * Adds nothing while reloadCounter.value is 0, and otherwise exactly one item, so the caller
     * gets an empty list until a reload.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        if (reloadCounter.value!=0) {
            // All controls sit in one item and scroll as a single block; the state values are read
            // inside the item lambda rather than in invoke, so their changes recompose only this
            // item.
            lazyColumn.item {
                // Static info text from resources that sits above the inputs.
                Text(text = stringResource(id = R.string.UbiLinePushProviderPannel_Info))
                // Keyed on both state holders, so one LanguageSelectedAction is reused across
                // recompositions and rebuilt only when a different holder is passed.
                UbiPicker(
                    selection = selectedChannelRow.value,
                    options = languageRowsState.value,
                    prefixIcon = UbiLinePushProviderPanelSingletons.lambda1,
                    onClick = remember(selectedChannelRow, data) { LanguageSelectedAction(selectedChannelRow, data) }
                )
                // Keyed on templateState only, so the same TemplateChangedAction survives
                // recomposition while the text changes.
                UbiTextField(
                    text = templateState.value,
                    prefixIcon = UbiLinePushProviderPanelSingletons.lambda2,
                    onValueChange = remember(templateState) { TemplateChangedAction(templateState) }
                )
                // An empty string means no error, so the panel is left out entirely; any non-empty
                // message, even a single space, shows it.
                if (errorMessageState.value.isNotEmpty()) {
                    // The message is reread here rather than captured, so it matches the value
                    // that was just checked.
                    UbiMessagePanel(message = errorMessageState.value, type = MessageType.Error)
                }
                // onSubmit checks the typed template before handing the data on.
                Button(
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(id = R.color.melroRioBlueColor), contentColor = Color.White),
                    onClick = {
                        onSubmit(data.value)
                    },
                    modifier =  Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .height(48.dp),
                    content = UbiLinePushProviderPanelSingletons.lambda3
                )
            }
        }
    }
}
