/*
 * Renders the cached account panel: a title bar, a spacer, then a body chosen from the current
 * value of dataState, which is a placeholder while pending, an error message, an empty view or the
 * account list. The list items are built by UbiCachedAccountListContent, which receives a
 * remembered selectedIndex also read here. When that index is set and its item is visible, a popup
 * holding UbiCachedAccountProviderRemoveItemContent is placed near the item. The popup gets the
 * same selectedIndex, the coroutine scope, the sheet and dataState, and dismissing it clears the
 * selection.
 */
package com.melrorio.android.iotconsole.components.ubi_cached_account_provider

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import com.melrorio.android.iotconsole.components.ubi_shapes.UbiRectangleHolder
import com.melrorio.android.iotconsole.entities.account.UbiAccount
import com.melrorio.android.iotconsole.extensions.ViewData
import kotlinx.coroutines.CoroutineScope

/**
 * The content of the cached account provider panel, shown inside its animated visibility.
 */
internal class UbiCachedAccountProviderPanelContent(

    private val title: String,

    private val dirty: Int,

    private val onClickDismiss: () -> Unit,

    private val onRequestAdd: (() -> Unit)?,

    private val dataState: MutableState<ViewData<DataSheet>>,

    private val context: Context,

    private val currentAccount: State<UbiAccount?>,

    private val onSubmit: (UbiCachedAccountProviderPanelOption) -> Unit,

    private val coroutineScope: CoroutineScope

) {

    /**
     * Called with the animated visibility scope; the outer Column fills the available space and
     * stacks its children from the top-start corner.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedVisibilityScope
    ) = Column(
        modifier            = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // The title bar gets the dismiss callback and the optional add action; a null
        // onRequestAdd adds nothing.
        TitleBar(onClickDismiss, onRequestAdd ?: {}, title = title)

        // Fixed 8 dp gap between the title bar and the state-dependent body below.
        Spacer(Modifier.height(8.dp))

        // dataState is read inside composition, so any new value written to it, including one
        // written through the remove popup, recomposes this branch.
        when (val data = dataState.value) {

            is ViewData.Pending -> UbiRectangleHolder(modifier = Modifier)

            is ViewData.Error ->

                UbiMessagePanel(
                    message = data.error,
                    type = MessageType.Error
                )

            is ViewData.Ready -> {

                val sheet = data.data

                /* display list if not empty */
                if (sheet.options.isNotEmpty()) {

                    // Kept so the popup code below can find the selected item's on-screen position
                    // through layoutInfo; it is remembered only while the list branch is shown.
                    val listState = rememberLazyListState()

                    val density = LocalDensity.current

                    val configuration = LocalConfiguration.current

                    val screenWidth = configuration.screenWidthDp.dp

                    val screenHeight = configuration.screenHeightDp.dp

                    // Index of the item whose popup is open, or null when none is open; it
                    // survives recomposition but is reset whenever the list branch leaves
                    // composition.
                    val selectedIndex = remember {

                        mutableStateOf<Int?>(null)
                    }

                    Column(
                        modifier            = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        LazyColumn(
                            Modifier.padding(horizontal = 8.dp),
                            listState
                        ) {

                            // invoke(this) passes the LazyListScope, so the builder adds its items
                            // straight into this list; it also gets selectedIndex to drive the
                            // popup.
                            UbiCachedAccountListContent(
                                sheet,
                                selectedIndex,
                                context,
                                currentAccount,
                                onSubmit
                            ).invoke(this)
                        }

                        // The popup appears only when an index is set and that item is among the
                        // visible items; if it scrolls out of view, firstOrNull yields null and no
                        // popup is drawn.
                        selectedIndex.value?.let { index ->

                            listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }?.let { item ->

                                val offset = item.offset

                                // Item offset in pixels plus 50, e.g. an item at 300 px gives 350.
                                val offsetValue = with(density) { offset.toDp().toPx().toInt() } + 50

                                // Half the screen width in pixels, e.g. 360 dp at density 2 gives
                                // 360 px, so the popup starts at the horizontal centre.
                                val screenWidthInPx = with(density) { (screenWidth / 2).toPx().toInt() }

                                // Space left below the item, e.g. an 800 px screen height minus
                                // 350 gives 450.
                                val screenHeightInPx = with(density) { screenHeight.toPx().toInt() } - offsetValue

                                /* place the popup above the item when close to the bottom of the screen */
                                val offsetInPx = if (screenHeightInPx <= 500) offsetValue - 60 else offsetValue

                                // With 450 at or below 500 the y offset becomes 290, otherwise it
                                // stays 350; dismissing the popup sets selectedIndex to null,
                                // which removes it on the next composition.
                                Popup(

                                    alignment = Alignment.TopStart,

                                    offset = IntOffset(screenWidthInPx, offsetInPx),

                                    onDismissRequest = { selectedIndex.value = null },

                                    content = {

                                        UbiCachedAccountProviderRemoveItemContent(
                                            selectedIndex,
                                            coroutineScope,
                                            sheet,
                                            index,
                                            dataState
                                        )()
                                    }

                                )

                            }

                        }

                    }

                } else {

                    // Shown when the sheet is ready but has no options; no list state or selection
                    // is created in this case.
                    UbiEmptyDataView()

                }

            }

        }

    }

}
