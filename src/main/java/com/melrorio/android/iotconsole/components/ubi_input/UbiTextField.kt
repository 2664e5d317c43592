/*
 * Renders a one-line input row: prefix and suffix slots around a Material TextField, optional
 * dividers above and below, and an optional muted description underneath. The text is controlled
 * by the caller. The field shows the text parameter and forwards an edit through onValueChange
 * only after it passes the length limit and, for NumberPassword, a digits-only check. A rejected
 * edit is simply not reported, so the field keeps showing the previous text.
 * UbiTextFieldPrefixWithLabel supplies a fixed-width label for the prefix slot.
 */
package com.melrorio.android.iotconsole.components.ubi_input

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Default prefix: a 30 dp gap that keeps the text indented when no icon is passed.
 */
internal val textFieldLambda1: @Composable () -> Unit = {
    Spacer(Modifier.width(30.dp))
}

/**
 * Default suffix: a matching 30 dp gap at the end of the row.
 */
internal val textFieldLambda2: @Composable () -> Unit = {
    Spacer(Modifier.width(30.dp))
}

@Composable
fun UbiTextField(
    modifier: Modifier = Modifier,
    type: KeyboardType = KeyboardType.Text,
    text: String,
    description: String = "",
    disabled: Boolean = false,
    prefixIcon: @Composable (() -> Unit) = textFieldLambda1,
    suffixIcon: @Composable (() -> Unit) = textFieldLambda2,
    limitInput: Int? = null,
    placeholder: String = "",
    topBorderVisible: Boolean = false,
    bottomBorderVisible: Boolean = true,
    onValueChange: (String) -> Unit = { }
) {

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {

        val context = LocalContext.current
        // An empty placeholder falls back to the localized Input_Placeholder string, which is
        // shown at half alpha in both branches below.
        val placeholderText = if (placeholder == "") context.getString(R.string.Input_Placeholder) else placeholder

        // A transparent background and transparent indicator colours remove the Material fill and
        // underline, so the only lines drawn are the optional dividers.
        val colors = TextFieldDefaults.textFieldColors(
            textColor = UbiAppStyle.styleSheet.melroRioTextColor,
            backgroundColor = Color.Transparent,
            cursorColor = colorResource(R.color.melroRioBlueColor),
            focusedIndicatorColor = Color.Transparent, //hide the indicator
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent
        )
        if (topBorderVisible) {
            Divider(modifier = Modifier.padding(horizontal = 12.dp))
        }
        // A caller modifier is detected by comparing it with the empty Modifier. Any other
        // modifier replaces the full-width, 12 dp padded default entirely rather than adding to
        // it.
        val rowModifier = if (modifier == Modifier) Modifier.fillMaxWidth().padding(horizontal = 12.dp) else modifier
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {

            prefixIcon()


            // This branch masks the text with PasswordVisualTransformation. Every other keyboard
            // type takes the branch below.
            if (type == KeyboardType.Password) {
                // disabled maps to readOnly, so the field can still take focus and have its text
                // selected, but it cannot be edited.
                TextField(
                    modifier = Modifier.weight(1f),
                    value = text,
                    readOnly = disabled,
                    onValueChange = {
                        if (limitInput != null) {
                            // The whole new value is checked, not truncated. With limitInput 6,
                            // typing a seventh character or pasting 10 characters is dropped, and
                            // the field keeps its previous text.
                            if (it.length <= limitInput) {
                                onValueChange(it)
                            }
                        } else {
                            onValueChange(it)
                        }
                    },
                    placeholder = { Text(text = placeholderText, color = UbiAppStyle.styleSheet.melroRioTextColor.copy(alpha = 0.5f)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions.Default.copy(
                        keyboardType = type
                    ),
                    colors = colors
                )
            } else {
                TextField(
                    modifier = Modifier.weight(1f),
                    value = text,
                    readOnly = disabled,
                    onValueChange = {
                        when (type) {
                            // An edit is rejected if any character is not a digit; Char.isDigit
                            // also accepts non-ASCII Unicode digits. An empty string passes all(),
                            // so clearing the field still works. For example, "12a" is dropped and
                            // "123" is accepted if it is within the limit.
                            KeyboardType.NumberPassword -> {
                                // Judging whether it is purely numeric
                                if (it.all { char -> char.isDigit() }) {
                                    if (limitInput == null || it.length <= limitInput) {
                                        onValueChange(it)
                                    }
                                }
                            }
                            else -> {
                                // Every other keyboard type gets the same length rule, and a null
                                // limit means no cap.
                                if (limitInput == null || it.length <= limitInput) {
                                    onValueChange(it)
                                }
                            }
                        }
                    },
                    placeholder = { Text(text = placeholderText, color = UbiAppStyle.styleSheet.melroRioTextColor.copy(alpha = 0.5f)) },
                    keyboardOptions = KeyboardOptions.Default.copy(
                        keyboardType = type
                    ),
                    colors = colors
                )
            }

            suffixIcon()
        }
        if (bottomBorderVisible) {
            Divider(modifier = Modifier.padding(horizontal = 12.dp))
        }
        // The description row appears only when the text is non-empty, drawn in 12 sp in the muted
        // colour.
        if (description.count() > 0) {
            Row(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .padding(top = 6.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = description,
                    color = colorResource(id = R.color.melroRioMutedColor),
                    style = TextStyle(fontSize=12.sp)
                )
            }
        }
    }
}

/**
 * The same 80 dp label box as UbiPickerPrefixWithLabel, so text fields and pickers stacked
 * together start their inputs at the same indent.
 */
@Composable
fun UbiTextFieldPrefixWithLabel(label: String) {
    Box(
        modifier = Modifier
            .width(80.dp)
            .wrapContentHeight(),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colors.secondary,
            textAlign = TextAlign.Start
        )
    }
}
