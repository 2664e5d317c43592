/*
 * Renders a tappable row showing the current choice from a list, and on tap a dropdown menu of
 * every option with a check mark on the selected one. The two UbiPicker overloads differ in how
 * the trailing icon is given: the first takes a composable slot, the second takes a drawable
 * resource id and uses slightly larger menu sizes. Each keeps its own remembered expanded flag: a
 * row tap toggles it, and picking an item or dismissing the menu clears it. The selection is not
 * stored here. An item tap only reports the option through onClick, so the caller must pass the
 * new selection back in before the check mark and row text change.
 */
package com.melrorio.android.iotconsole.components.ubi_input

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * Default leading slot for the first overload. It is an empty 30 dp gap, so the selection text
 * starts 30 dp in, plus its own 12 dp padding.
 */
internal val pickerLambda1: @Composable () -> Unit = {
    Spacer(Modifier.width(30.dp))
}

/**
 * Default trailing slot: a 20 dp down chevron, tinted with the content colour that contrasts with
 * the theme background. It fills the 20 dp box it is placed in.
 */
internal val pickerLambda2: @Composable () -> Unit = {
    val modifier = Modifier.size(20.dp)
    val tint =
        MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background)
    Icon(
        painter = painterResource(R.drawable.chevron_down),
        contentDescription = null,
        modifier = modifier,
        tint = tint
    )
}

/**
 * Default leading slot for the resource-id overload, the same 30 dp gap as pickerLambda1.
 */
internal val pickerLambda3: @Composable () -> Unit = {
    Spacer(Modifier.width(30.dp))
}

/**
 * This overload is chosen when suffixIcon is omitted or passed as a composable. A call that passes
 * an Int resource id resolves to the overload below, where suffixIcon has no default.
 */
@Composable
fun UbiPicker(
    selection: UbiPickerOption,
    options: List<UbiPickerOption>,
    prefixIcon: @Composable () -> Unit = pickerLambda1,
    suffixIcon: @Composable () -> Unit = pickerLambda2,
    topBorderVisible: Boolean = false,
    bottomBorderVisible: Boolean = true,
    onClick: (UbiPickerOption) -> Unit
) {
    // The flag is remembered at this call site, so the open state survives recomposition but
    // resets if the picker leaves composition. It starts closed.
    var expanded by remember { mutableStateOf(false) }

    Column {
        // The optional top and bottom dividers are inset 12 dp on each side, matching the row's
        // own 12 dp padding.
        if (topBorderVisible)
            Divider(modifier = Modifier.padding(horizontal = 12.dp))
        // The whole padded row is the tap target, and each tap flips the menu flag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            prefixIcon()

            // label may hold a string resource id or a literal string. An Int is resolved through
            // resources, and anything else is cast to String, so a label of any other type throws
            // ClassCastException here. Weight 1 lets the text take whatever space the prefix and
            // the 20 dp suffix box leave, ellipsized to one line.
            Text(
                text = if (selection.label is Int) stringResource(selection.label as Int) else selection.label as String,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1F),
                color = colorResource(R.color.melroRioBlueColor),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // This fixed 20 dp box holds both the trailing icon and the DropdownMenu, so the menu
            // opens anchored to this box rather than to the row start. Its 0.7F width fraction
            // makes it 70 percent of the width the popup may use.
            Row(
                modifier = Modifier.width(20.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                suffixIcon()

                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.fillMaxWidth(0.7F)
                ) {
                    // Each item reports its option and then closes the menu. The index is used
                    // only to skip the divider after the last item: with 3 options, dividers
                    // follow items 0 and 1 only.
                    options.forEachIndexed { index, option ->
                        DropdownMenuItem(onClick = {
                            onClick(option)
                            expanded = false
                        }) {
                            // The match uses UbiPickerOption equality, so a check appears only
                            // when selection equals one of the options. Unselected items get a 15
                            // dp spacer as wide as the check, so every label starts at the same x.
                            if (option == selection) {
                                Icon(
                                    painter = painterResource(id = R.drawable.check),
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp),
                                    tint = contentColorFor(MaterialTheme.colors.background)
                                )
                            } else {
                                Spacer(modifier = Modifier.width(15.dp))
                            }

                            // The same Int-or-String label rule as the row text applies here, but
                            // an item label may use up to two lines before it is ellipsized.
                            Text(
                                text = if (option.label is Int) stringResource(option.label as Int) else option.label as String,
                                modifier = Modifier
                                    .padding(start = 5.dp)
                                    .weight(1F),
                                color = UbiAppStyle.styleSheet.melroRioTextColor,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                            // An icon value of 0 means no trailing icon, since 0 is never a valid
                            // Android resource id. Any other value is loaded as a drawable.
                            if (option.icon != 0) {
                                Icon(
                                    painter = painterResource(id = option.icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(15.dp),
                                    tint = contentColorFor(MaterialTheme.colors.background)
                                )
                            }
                        }
                        if (index != options.size - 1)
                            Divider()
                    }
                }
            }

        }

        // The bottom divider is on by default, unlike the top one.
        if (bottomBorderVisible)
            Divider(modifier = Modifier.padding(horizontal = 12.dp))
    }
}

/**
 * This variant takes the trailing icon as a required drawable resource id, which is what tells the
 * two overloads apart. Otherwise it matches the first overload, except that menu checks, spacers
 * and icons are 20 dp and item text has 10 dp start padding.
 */
@Composable
fun UbiPicker(
    selection: UbiPickerOption,
    options: List<UbiPickerOption>,
    prefixIcon: @Composable () -> Unit = pickerLambda3,
    suffixIcon: Int,
    topBorderVisible: Boolean = false,
    bottomBorderVisible: Boolean = true,
    onClick: (UbiPickerOption) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Column {
        if (topBorderVisible)
            Divider(modifier = Modifier.padding(horizontal = 12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            prefixIcon()

            Text(
                text = if (selection.label is Int) stringResource(selection.label as Int) else selection.label as String,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1F),
                color = colorResource(R.color.melroRioBlueColor),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(
                modifier = Modifier.width(20.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is painted from the suffixIcon id at 20 dp, filling the box. An id that
                // is not a drawable fails in painterResource.
                Icon(
                    painter = painterResource(suffixIcon),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = contentColorFor(MaterialTheme.colors.background)
                )

                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.fillMaxWidth(0.7F)
                ) {
                    options.forEachIndexed { index, option ->
                        DropdownMenuItem(onClick = {
                            onClick(option)
                            expanded = false
                        }) {
                            // The check and its spacer are both 20 dp here, keeping labels aligned
                            // just as the 15 dp pair does in the first overload.
                            if (option == selection) {
                                Icon(
                                    painter = painterResource(id = R.drawable.check),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = contentColorFor(MaterialTheme.colors.background)
                                )
                            } else {
                                Spacer(modifier = Modifier.width(20.dp))
                            }

                            Text(
                                text = if (option.label is Int) stringResource(option.label as Int) else option.label as String,
                                modifier = Modifier
                                    .padding(start = 10.dp)
                                    .weight(1F),
                                color = UbiAppStyle.styleSheet.melroRioTextColor,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2
                            )
                            // As in the first overload, an icon of 0 draws nothing.
                            if (option.icon != 0) {
                                Icon(
                                    painter = painterResource(id = option.icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = contentColorFor(MaterialTheme.colors.background)
                                )
                            }
                        }
                        // Dividers are drawn only between items, never after the last one.
                        if (index != options.size - 1)
                            Divider()
                    }
                }
            }

        }

        if (bottomBorderVisible)
            Divider(modifier = Modifier.padding(horizontal = 12.dp))
    }
}

/**
 * A ready-made prefix slot that puts a label in a fixed 80 dp box. Pickers stacked with it start
 * their values at the same indent whatever the label length, and longer labels wrap inside the 80
 * dp.
 */
@Composable
fun UbiPickerPrefixWithLabel(label: String) {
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
