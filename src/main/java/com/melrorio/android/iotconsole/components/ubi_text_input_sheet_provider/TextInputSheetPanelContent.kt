/*
 * Builds the body of a text-input sheet: an optional title bar, an optional message, a text field
 * with a suffix slot, and a full-width submit button. The field and the submit handler share one
 * MutableState. TextValueSetter writes each edit into it, and SubmitOnLaunch is given the same
 * state object. Two coroutine scopes are kept apart: animateScope goes only to the title bar's
 * dismiss action, and scope goes only to the submit handler.
 */
package com.melrorio.android.iotconsole.components.ubi_text_input_sheet_provider

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField

import kotlinx.coroutines.CoroutineScope

internal class TextInputSheetPanelContent (
    private val title: String?,
    private val message: String,
    private val animateScope: CoroutineScope,
    private val onClickDismiss: () -> Unit,
    private val suffixIcon: @Composable () -> Unit,
    private val keyboardType: KeyboardType,
    private val prefixIcon: @Composable () -> Unit,
    private val placeholder: String,
    private val valueState: MutableState<String>,
    private val scope: CoroutineScope,
    private val onSubmit: (value: String) -> Unit
) {

    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
     * animated-visibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            // A null title drops the whole title bar and its dismiss controls. An empty string
            // still shows the bar.
            if (title != null) {
                TitleBar(onClickDismiss, title, DismissWithAnimationAction(animateScope, onClickDismiss))
            }
            Spacer(modifier = Modifier.height(8.dp))
            // An empty message is skipped, so no padded blank text row appears above the field.
            if (message.isNotEmpty()) {
                Text(text = message, Modifier.padding(horizontal = 12.dp))
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
            ) {
                // weight(1f) gives the field all the width left after the suffix icon is laid out
                // at its own size.
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .weight(1f)
                ) {
                    UbiTextField(
                        text = valueState.value,
                        onValueChange = remember(valueState) { TextValueSetter(valueState) },
                        placeholder = if (placeholder == "") stringResource(R.string.Input_Placeholder) else placeholder,
                        prefixIcon = prefixIcon,
                        type = keyboardType,
                    )
                }
                suffixIcon()
            }
            Button(
                onClick = SubmitOnLaunch(scope, onSubmit, valueState),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(id = R.color.melroRioBlueColor),
                    contentColor = Color.White
                ),
                shape = RoundedCornerShape(8.dp),
                modifier = Modifier
                    .padding(5.dp)
                    .padding(horizontal = 12.dp)
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                ComposableSingletonsUbiTextInputSheetProviderPanelKt.lambda_1(this)
            }

        }
    }

}
