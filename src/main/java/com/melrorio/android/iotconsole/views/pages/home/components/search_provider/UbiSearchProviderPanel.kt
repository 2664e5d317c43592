/*
 * Shows a search and filter panel as a full-width dialog pinned to the bottom of the screen. The
 * incoming data sheet seeds two pieces of state: the sheet itself, which filter sections replace
 * through onUpdateData, and the search text, which the text field alone edits. The Apply, Clear,
 * Search and close controls launch helpers on Dispatchers.IO and hand them those two states along
 * with the caller's onSubmit or onReset. A LaunchedEffect started on first composition runs the
 * animation trigger and FAQ loading. The sheet's filter type selects the SIM card layout or the
 * channel layout; the channel layout also adds mod entries and, outside custom regions, FAQ rows.
 */
package com.melrorio.android.iotconsole.views.pages.home.components.search_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.entities.UbiServer
import com.melrorio.android.iotconsole.entities.faq.UbiFAQItem
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * A full-height, bottom-anchored filtering panel shown in a dialog.
 *
 * The panel is configured by [UbiSearchProviderPanelDataSheet]. Its `FilterType` determines
 * which section(s) to render:
 *     - `SIMCards` → "SIM Card Status".
 *     - `Channels` → "Channel Status" + "Channel Products", mod entries and FAQ entries.
 * The sheet's pattern is the initial content of the search box.
 */
@Composable
fun UbiSearchProviderPanel(

    /** The data sheet describing filters and the initial pattern text. */
        initData: UbiSearchProviderPanelDataSheet,

    /** Whether tapping outside the dialog dismisses it. */
        dismissOnClickOutside: Boolean = true,

    /** Passed to the mod entries for navigation. */
        onNavigate: (String) -> Unit,

    /** Called when the panel should dismiss. */
        onClickDismiss: () -> Unit,

    /**
     * Called when the user applies the current filter selection.
     */
        onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,

    /**
     * Called when the user requests a reset of the filters.
     */
        onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    ) {

    //
    // composable common attribute
    val context = LocalContext.current
    // This scope belongs to the composition, so the button handlers and dismiss launched through
    // it are cancelled once the panel leaves composition.
    val scope = rememberCoroutineScope()

    //
    // animation trigger
    val animateTrigger = remember { mutableStateOf(false) }

    //
    // data sheet, for shared by sub composables.
    val dataState = remember { mutableStateOf(initData) }

    //
    // layout metrics for grid cells
    val lazyVerticalGridHeight = remember { mutableStateOf(30.dp) }

    //
    // FAQ content while or after loading
    val faqs = remember { mutableStateOf(listOf<UbiFAQItem>()) }

    //
    // text field (search pattern)
    val valueUbiTextField = remember { mutableStateOf(initData.pattern) }

    // With the key Unit, this runs once when the panel enters composition and is not restarted on
    // recomposition. Both child launches belong to its scope, so FAQ loading is cancelled if the
    // panel is removed before it finishes. FaqLoadEffect gets the faqs state, which FaqEntries
    // reads, and runs on Dispatchers.IO.
    LaunchedEffect(Unit) {

        //
        // animate
        launch(block = AnimateTriggerEffect(animateTrigger))

        //
        // load FAQ entries
        launch(Dispatchers.IO, block = FaqLoadEffect(context, faqs, lazyVerticalGridHeight))
    }

    //
    // entire dialog is bottom-anchored and covers the full width
    Dialog(
        onDismissRequest = { onClickDismissWithAnim(scope, onClickDismiss) },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false,
        )
    ) {

        //
        // make the dialog window sit at the bottom of the screen
        val dialogWindow = (LocalView.current.parent as DialogWindowProvider).window
        // Inside a Compose Dialog, the content view's parent provides the dialog window, and the
        // cast fails with a ClassCastException if it does not. This gravity call runs again on
        // every recomposition of the dialog content. Together with usePlatformDefaultWidth = false
        // and the full screen height below, it makes the panel fill the screen from the bottom
        // edge.
        dialogWindow.setGravity(Gravity.BOTTOM)

        //
        // configuration since we need obtain the screen height
        val configuration = LocalConfiguration.current

        //
        // entire body of this panel
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colors.background)
                .height(configuration.screenHeightDp.dp),
            verticalArrangement = Arrangement.Bottom,
        ) {

            //
            // content of this panel
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
            ) {

                //
                // title bar: close button + search box + search button
                TitleBar(scope, onSubmit, dataState, valueUbiTextField)

                //
                // build dynamic contents depend on the given dataSheet
                BuildContent(
                    onNavigate = onNavigate,
                    context = context,
                    faqs = faqs,
                    scope = scope,
                    onReset = onReset,
                    valueUbiTextField = valueUbiTextField,
                    dataState = dataState,
                    onSubmit = onSubmit,
                    sheet = dataState.value,
                    onUpdateData = { dataState.value = it },
                )
            }
        }
    }
}

/**
 * Dismiss the panel by invoking [onClickDismiss] in [scope].
 */
private fun onClickDismissWithAnim(
    scope: CoroutineScope,
    onClickDismiss: () -> Unit,
    ) {

    // The callback runs on the remembered scope's own dispatcher, not on Dispatchers.IO as the
    // button handlers do. The returned Deferred is not kept, so nothing waits for or reads the
    // result.
    scope.async {

        //
        // emit dismiss
        onClickDismiss()
    }
}

/**
 * Apply button; it hands onSubmit, the data sheet and the search text to ApplyFilterSubmitEffect.
 */
@Composable
private fun ButtonApplyFilter(
    scope: CoroutineScope,

    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,
    dataState: MutableState<UbiSearchProviderPanelDataSheet>,
    valueUbiTextField: MutableState<String>,

    modifier: Modifier,
) {

    // This 8dp corner matches the shape of the border that ButtonApplyResetFilter draws around the
    // Clear button, and the search box background.
    val shape = RoundedCornerShape(8.dp)
    // colorResource is read during composition, so the blue fill follows the current resource
    // configuration.
    val buttonColors = ButtonDefaults
        .buttonColors(
            backgroundColor = colorResource(id = R.color.melroRioBlueColor),
            contentColor = Color.White,
        )

    // ApplyFilterSubmitEffect is called each time the button is clicked, so it sees the current
    // state holders. It returns the block that runs on Dispatchers.IO. It receives the live states
    // rather than copies, so it sees any text typed up to the moment it reads them.
    Button(
        onClick = {

            //
            // submit on the IO dispatcher
            scope.launch(Dispatchers.IO, block = ApplyFilterSubmitEffect(onSubmit, dataState, valueUbiTextField))
        },
        modifier = modifier,
        shape = shape,
        colors = buttonColors,
        content = { Text(text = "Apply Filters", fontSize = 14.sp) },
    )
}

/**
 * Clear button; it hands onReset, the search text and the data sheet to resetSearchProviderFilter.
 */
@Composable
private fun ButtonResetFilter(
    scope: CoroutineScope,

    onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    valueUbiTextField: MutableState<String>,
    dataState: MutableState<UbiSearchProviderPanelDataSheet>,

    modifier: Modifier,
    ) {

    // This uses the same 8dp rounding as the outline that ButtonApplyResetFilter adds. Without
    // that modifier, the Clear button would have no visible border.
    val shape = RoundedCornerShape(8.dp)
    // The fill uses the panel background, so this button reads as an outlined button next to the
    // solid blue Apply button.
    val buttonColors = ButtonDefaults
        .buttonColors(
            backgroundColor = MaterialTheme.colors.background,
            contentColor = Color.White,
        )

    // resetSearchProviderFilter gets both the text state and the sheet state, so it can act on the
    // search box as well as the filters, and it runs off the main thread.
    Button(
        onClick = {

            //
            // reset on the IO dispatcher
            scope.launch(Dispatchers.IO) { resetSearchProviderFilter(onReset, valueUbiTextField, dataState) }
        },
        modifier = modifier,
        shape = shape,
        colors = buttonColors,
        content = { Text(text = "Clear Filters", fontSize = 14.sp) },
    )
}

/**
 * Lays out Clear on the left and Apply on the right in one row. Both buttons take weight 1f, so
 * they split the width equally, apart from the 8dp gap that Apply puts on its start side. Both
 * buttons have a 48dp minimum height. Clear gets the blue 1dp outline here rather than inside
 * ButtonResetFilter.
 */
@Composable
private fun ButtonApplyResetFilter(
    scope: CoroutineScope,

    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,
    valueUbiTextField: MutableState<String>,
    dataState: MutableState<UbiSearchProviderPanelDataSheet>,

    onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    ) {

    // The 10dp top padding separates the buttons from whichever sections were rendered above them,
    // or from nothing when every section is empty.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {

        //
        // ButtonResetFilter
        ButtonResetFilter(
            scope = scope,
            onReset = onReset,
            valueUbiTextField = valueUbiTextField,
            dataState = dataState,
            modifier = Modifier
                .border(
                    BorderStroke(1.dp, colorResource(R.color.melroRioBlueColor)),
                    RoundedCornerShape(8.dp),
                )
                .weight(weight = 1f)
                .heightIn(min = 48.dp),
        )

        //
        // ButtonApplyFilter
        ButtonApplyFilter(
            scope = scope,
            onSubmit = onSubmit,
            dataState = dataState,
            valueUbiTextField = valueUbiTextField,
            modifier = Modifier
                .weight(weight = 1f)
                .padding(start = 8.dp)
                .heightIn(min = 48.dp),
        )
    }
}

/**
 * Adapts a titled option list to FilterSection. The parameter named onSubmit is passed on as
 * FilterSection's onUpdateData, and every caller in this file passes the lambda that replaces
 * dataState there. So picking an option only updates local state and recomposes the panel. Nothing
 * reaches the outer onSubmit until a submit control is used.
 */
@Composable
private fun BuildFilterSection(
    sheet: UbiSearchProviderPanelDataSheet,
    title: String,
    items: List<UbiSearchProviderPanelDataSheet.LabelValueOption>,
    filter: UbiSearchProviderPanelDataSheet.FilterType?,
    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,
    ) {

    // The non-null assertion throws if filter is null. Callers here reach this only from
    // BuildContent branches where sheet.filterType matched Channels or SIMCards, so it holds on
    // those paths.
    FilterSection(
        data = sheet,
        title = title,
        options = items,
        filterType = filter!!,
        onUpdateData = onSubmit,
    )
}

/**
 * Renders the FAQ title and one clickable row per loaded item. It reads faqs.value, so it
 * recomposes when the load replaces the list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FaqEntries(
    faqs: MutableState<List<UbiFAQItem>>,
    scope: CoroutineScope,
    context: Context,
    ) {

    // The whole section, title included, is skipped while the list is empty, for example before
    // FAQ loading has filled it.
    if (faqs.value.isNotEmpty()) {

        //
        // FAQ entries
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
        ) {

            //
            // title
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {

                //
                // title
                Text(
                    text = stringResource(id = R.string.UbiSearchProvider_Section_FAQEntries),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // With maxItemsInEachRow = 1, each entry gets its own line, so the FlowRow stacks the
            // rows vertically. It sits inside a single LazyColumn item, so all entries are
            // composed at once rather than lazily.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                maxItemsInEachRow = 1,
            ) {

                // Each pass builds one row for one FAQ item. faqEntryAction is called here during
                // composition, and the returned click handler captures that item, the scope and
                // the context.
                for (item in faqs.value) {

                    // This holds the full width and 4dp vertical spacing for each row, and the
                    // clickable is appended below.
                    val modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                    // One interaction source is remembered per row, keyed by the row's position in
                    // the loop. Passing null as the indication below means a tap shows no ripple.
                    val interactionSource = remember { MutableInteractionSource() }

                    //
                    // FAQ entry row
                    Row(
                        modifier = modifier
                            .clickable(
                                interactionSource,
                                null,
                                //
                                // open the FAQ item
                                onClick = faqEntryAction(scope = scope, option = item, context = context),
                            ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {

                        //
                        // title
                        Text(
                            text = item.title,
                            modifier = Modifier.weight(weight = 1f),
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )

                        //
                        // chevron-right
                        Icon(
                            painter = painterResource(id = R.drawable.chevron_right),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colors.secondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the SIM card layout: a status section when status options exist, then the Clear and Apply
 * row. It takes two update paths. onUpdateData goes to the section so choices edit the sheet, and
 * onSubmit is used only by Apply. With an empty states list, only the buttons appear.
 */
@Composable
internal fun BuildContentForSIMCards(

    scope: CoroutineScope,

    onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    valueUbiTextField: MutableState<String>,
    dataState: MutableState<UbiSearchProviderPanelDataSheet>,
    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,

    sheet: UbiSearchProviderPanelDataSheet,
    states: List<UbiSearchProviderPanelDataSheet.LabelValueOption>,
    onUpdateData: (UbiSearchProviderPanelDataSheet) -> Unit,
    ) {

    //
    // SIM Card Status
    if (states.isNotEmpty()) {

        // filter is the sheet's current filterType. On this path it is the SIMCards case, so the
        // non-null assertion in BuildFilterSection holds.
        BuildFilterSection(
            sheet = sheet,
            title = stringResource(id = R.string.UbiSearchProvider_Section_SIMCardStatus),
            items = states,
            filter = sheet.filterType,
            onSubmit = onUpdateData,
        )
    }

    //
    // ButtonResetFilter / ButtonApplyFilter
    ButtonApplyResetFilter(
        scope = scope,
        onSubmit = onSubmit,
        valueUbiTextField = valueUbiTextField,
        dataState = dataState,
        onReset = onReset,
    )
}

/**
 * Builds the channel layout from top to bottom: status section, product section, mod entries, FAQ
 * rows for non-custom regions, then the Clear and Apply row. Each option section appears only when
 * its list is non-empty. Mod entries and the buttons always render.
 */
@Composable
internal fun BuildContentForChannels(

    onNavigate: (String) -> Unit,
    context: Context,
    faqs: MutableState<List<UbiFAQItem>>,
    scope: CoroutineScope,
    onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    valueUbiTextField: MutableState<String>,
    dataState: MutableState<UbiSearchProviderPanelDataSheet>,
    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,

    sheet: UbiSearchProviderPanelDataSheet,
    states: List<UbiSearchProviderPanelDataSheet.LabelValueOption>,
    productIds: List<UbiSearchProviderPanelDataSheet.LabelValueOption>,
    onUpdate: (UbiSearchProviderPanelDataSheet) -> Unit,

    ) {

    //
    // Channel Status
    if (states.isNotEmpty()) {

        // The status and product sections get the same sheet, filterType and update lambda. They
        // differ only in their title and option list.
        BuildFilterSection(
            sheet = sheet,
            title = stringResource(id = R.string.UbiSearchProvider_Section_ChannelStatus),
            items = states,
            filter = sheet.filterType,
            onSubmit = onUpdate,
        )
    }

    //
    // Channel Products
    if (productIds.isNotEmpty()) {

        // productIds holds label and value options like states, so it goes through the same filter
        // section renderer.
        BuildFilterSection(
            sheet = sheet,
            title = stringResource(id = R.string.UbiSearchProvider_Section_ChannelProducts),
            items = productIds,
            filter = sheet.filterType,
            onSubmit = onUpdate,
        )
    }

    //
    // mod entries
    ModEntries(onNavigate = onNavigate)

    // FAQ rows appear only when isRegionCustom() returns false. The server is looked up from the
    // context on each recomposition. FAQ loading in the LaunchedEffect starts whatever this check
    // returns.
    if (UbiServer.current(context).isRegionCustom() == false) {

        //
        // FAQ entries
        FaqEntries(faqs = faqs, scope = scope, context = context)
    }

    //
    // ButtonResetFilter / ButtonApplyFilter
    ButtonApplyResetFilter(
        scope = scope,
        onReset = onReset,
        valueUbiTextField = valueUbiTextField,
        dataState = dataState,
        onSubmit = onSubmit,
    )
}

/**
 * Chooses the body from sheet.filterType. The sheet is dataState.value, so a section update that
 * replaces the sheet recomposes this and can change the branch taken.
 */
@Composable
private fun BuildContent(
    onNavigate: (String) -> Unit,
    context: Context,
    faqs: MutableState<List<UbiFAQItem>>,
    scope: CoroutineScope,
    onReset: (UbiSearchProviderPanelDataSheet) -> Unit,
    valueUbiTextField: MutableState<String>,
    dataState: MutableState<UbiSearchProviderPanelDataSheet>,
    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,
    sheet: UbiSearchProviderPanelDataSheet,
    onUpdateData: (UbiSearchProviderPanelDataSheet) -> Unit,
    ) {

    // Each branch adds a single item that holds its whole layout, so the list scrolls that block
    // as one unit inside the 16dp padding.
    LazyColumn(

        //
        // settings
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {

        // The subject is bound to filterType, so each branch can read its own case's option lists
        // without a cast.
        when (val filterType = sheet.filterType) {

            //
            // build filter for devices (channels)
            is UbiSearchProviderPanelDataSheet.FilterType.Channels -> {

                //
                // filter options
                val states = filterType.states
                // Both lists are read from the current sheet here, before the item lambda captures
                // them.
                val productIds = filterType.productIds

                // The item lambda captures states and productIds from this composition. A new
                // sheet produces new captures on the next recomposition.
                item {

                    // onUpdateData from the panel is passed on as onUpdate, so section edits write
                    // back into dataState.
                    BuildContentForChannels(
                        onNavigate = onNavigate,
                        context = context,
                        faqs = faqs,
                        scope = scope,
                        onReset = onReset,
                        valueUbiTextField = valueUbiTextField,
                        dataState = dataState,
                        onSubmit = onSubmit,
                        sheet = sheet,
                        states = states,
                        productIds = productIds,
                        onUpdate = onUpdateData,
                    )
                }
            }

            //
            // build filter for cards (SIM cards)
            is UbiSearchProviderPanelDataSheet.FilterType.SIMCards -> {

                //
                // filter options
                val states = filterType.states

                // There is one item for the SIM card case as well, so its status section and
                // buttons scroll together.
                item {

                    // onUpdateData is passed on unchanged, so SIM status choices also replace
                    // dataState.
                    BuildContentForSIMCards(
                        scope = scope,
                        onReset = onReset,
                        valueUbiTextField = valueUbiTextField,
                        dataState = dataState,
                        onSubmit = onSubmit,
                        sheet = sheet,
                        states = states,
                        onUpdateData = onUpdateData,
                    )
                }
            }

            // When the sheet has no filter type, the list is left empty. The title bar is the only
            // control shown, and the Clear and Apply buttons do not appear.
            null -> {}
        }
    }
}

/** Title area: close button, search box and search button. */
@Composable
private fun TitleBar(

    scope: CoroutineScope,

    onSubmit: (UbiSearchProviderPanelDataSheet) -> Unit,
    dataState: MutableState<UbiSearchProviderPanelDataSheet>,
    valueUbiTextField: MutableState<String>,
    ) {

    // This interaction source is used only by the search label below, with indication null so
    // tapping it shows no ripple. Within this function, the name remember refers to this value.
    val remember = remember { MutableInteractionSource() }

    //
    // title
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, end = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        //
        // close button
        IconButton(
            onClick = {

                //
                // submit on the IO dispatcher
                scope.launch(Dispatchers.IO) { submitSearchProviderPanel(onSubmit, dataState) }
            },
            content = { Icon(imageVector = Icons.Default.Cancel, contentDescription = null) },
        )

        //
        // search box
        Row(

            modifier = Modifier
                .weight(weight = 1f)
                .padding(horizontal = 8.dp)
                .background(
                    color = UbiAppStyle.styleSheet.melroRioBackgroundOfElementColor,
                    shape = RoundedCornerShape(8.dp),
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,

            ) {

            //
            // text input
            Row(
                modifier = Modifier.weight(weight = 1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {

                // Typing only updates valueUbiTextField, and dataState's pattern is not changed
                // per keystroke. The text reaches callers through the helpers that receive
                // valueUbiTextField: ApplyFilterSubmitEffect, resetSearchProviderFilter and
                // submitSearchProviderText.
                UbiTextField(
                    modifier = Modifier.fillMaxWidth(),
                    text = valueUbiTextField.value,
                    prefixIcon = { Icon(imageVector = Icons.Default.Search, null) },
                    placeholder = stringResource(id = R.string.UbiSearchProvider_Pattern_Prompt),
                    onValueChange = { valueUbiTextField.value = it },
                )
            }

            //
            // text empty button - animate show / hide
            if (valueUbiTextField.value.isNotEmpty()) {

                // The block composes only while the text is non-empty, so visible is true whenever
                // it is present. Tapping the icon calls clearSearchProviderTextAction with the
                // scope and the text state.
                AnimatedVisibility(
                    visible = valueUbiTextField.value.isNotEmpty(),
                    modifier = Modifier.padding(end = 8.dp),
                    enter = fadeIn() +
                            slideInHorizontally(initialOffsetX = { it }),
                    exit = fadeOut() +
                            slideOutHorizontally(targetOffsetX = { it }),
                ) {

                    //
                    // icon button
                    Icon(
                        painter = painterResource(R.drawable.delete_backward),
                        contentDescription = null,
                        modifier = Modifier
                            .size(18.dp)
                            .clickable(onClick = clearSearchProviderTextAction(scope, valueUbiTextField)),
                    )
                }
            }
        }

        //
        // search button
        Row(

            modifier = Modifier
                .padding(start = 5.dp)
                .clickable(interactionSource = remember, indication = null) {

                    //
                    // submit on the IO dispatcher
                    scope.launch(Dispatchers.IO) {

                        // Unlike the close button, which passes only dataState to
                        // submitSearchProviderPanel, this passes the text state too. It is the
                        // submit path that can carry the typed pattern without going through
                        // Apply.
                        submitSearchProviderText(onSubmit, dataState, valueUbiTextField)
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,

            ) {

            //
            // title
            Text(
                text = stringResource(id = R.string.Search),
                color = colorResource(id = R.color.melroRioBlueColor),
                fontSize = 18.sp,
            )
        }
    }
}
