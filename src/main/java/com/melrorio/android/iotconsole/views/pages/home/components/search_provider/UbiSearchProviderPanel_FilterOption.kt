/*
 * Draws one filter choice as a full-width rounded text button, blue with white text when the
 * option is checked and theme colours otherwise. A click does not change local state. It rebuilds
 * the Channels or SIMCards filter from the sheet with this option's checked flag flipped, then
 * hands a copied sheet to onUpdateData. The caller must pass back a new option for the button to
 * change colour. Any other or null filter type makes the click do nothing.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

@Composable
fun FilterOption(
    data: UbiSearchProviderPanelDataSheet,
    filterType: UbiSearchProviderPanelDataSheet.FilterType?,
    option: UbiSearchProviderPanelDataSheet.LabelValueOption,
    onUpdateData: (UbiSearchProviderPanelDataSheet) -> Unit,
){
    // remember keeps these first values across recompositions, so the effect below copies the flag
    // and label in again whenever a different option instance is passed.
    val checkedState = remember { mutableStateOf(option.checked) }
    val labelState = remember { mutableStateOf(option.label) }
    LaunchedEffect(option) {
        checkedState.value = option.checked
        labelState.value = option.label
    }

    // Colours read option.checked directly, so the look follows whatever sheet the parent last
    // supplied.
    TextButton(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = if(option.checked) colorResource(id = R.color.melroRioBlueColor)
            else UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
            contentColor = if(option.checked) Color.White
            else UbiAppStyle.styleSheet.melroRioTextColor,
        ),
        // Toggles the checked flag of the matching option and passes the updated sheet on
        onClick = {
            when(filterType){
                is UbiSearchProviderPanelDataSheet.FilterType.Channels -> {
                    // The lookup is by value alone, so the flip uses the stored entry's checked
                    // flag, not option.checked. With states [A(false), B(true)] and option.value
                    // B, the result is [A(false), B(false)]. If no entry matches, the list is
                    // rebuilt unchanged.
                    val states = filterType.states
                        .firstOrNull { it.value == option.value }
                        .let { nullableOption ->
                            filterType.states.map {
                                if(nullableOption != null){
                                    val nonNullOption = nullableOption.copy(checked = !nullableOption.checked)
                                    // Every entry whose value matches is replaced by the same
                                    // flipped copy of the first match. With duplicate values, all
                                    // of them end up equal to that copy.
                                    if(it.value == nonNullOption.value) nonNullOption else it
                                }else{
                                    it
                                }
                            }
                        }
                    // Product ids get the same search. If a value appears in both lists, both
                    // entries flip on one click.
                    val productIds = filterType.productIds
                        .firstOrNull { it.value == option.value }
                        .let { nullableOption ->
                            filterType.productIds.map {
                                if(nullableOption != null){
                                    val nonNullOption = nullableOption.copy(checked = !nullableOption.checked)
                                    if(it.value == nonNullOption.value) nonNullOption else it
                                }else{
                                    it
                                }
                            }
                        }
                    // A new Channels filter is built from both lists, so neither list is lost when
                    // only one of them changed.
                    onUpdateData(
                        data.copy(
                            filterType = UbiSearchProviderPanelDataSheet.FilterType.Channels(
                                states = states,
                                productIds = productIds
                            )
                        )
                    )
                }

                is UbiSearchProviderPanelDataSheet.FilterType.SIMCards -> {
                    // SIMCards has only a states list, so only that list is searched and rebuilt.
                    val states = filterType.states
                        .firstOrNull { it.value == option.value }
                        .let { nullableOption ->
                            filterType.states.map {
                                if(nullableOption != null){
                                    val nonNullOption = nullableOption.copy(checked = !nullableOption.checked)
                                    if(it.value == nonNullOption.value) nonNullOption else it
                                }else{
                                    it
                                }
                            }
                        }
                    // Only filterType is replaced on the copied sheet. Every other field of the
                    // sheet is carried over as it is.
                    onUpdateData(
                        data.copy(
                            filterType = UbiSearchProviderPanelDataSheet.FilterType.SIMCards(
                                states = states
                            )
                        )
                    )
                }

                else -> {}
            }
        },
        contentPadding = PaddingValues(all = 2.dp)
    ) {
        // A string resource id, when present, takes priority over the plain label text.
        if(option.labelInt != null){
            Text(
                text = stringResource(id = option.labelInt),
                textAlign = TextAlign.Center,
                fontSize = 13.sp
            )
        }else{
            Text(
                text = option.label,
                textAlign = TextAlign.Center,
                fontSize = 13.sp
            )
        }
    }
}
