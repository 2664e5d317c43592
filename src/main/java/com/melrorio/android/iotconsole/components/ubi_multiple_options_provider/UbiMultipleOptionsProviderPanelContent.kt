/*
 * Draws a panel body with rounded top corners on the theme background: a header, an 8 dp gap, then
 * either a scrolling list of options or an empty-data view. The class only holds its constructor
 * values, and Content reads them on each composition. Because the caller supplies lazyListState,
 * the list's scroll position is held outside this class rather than created here.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode

@Suppress("ktlint:standard:function-naming")
internal class UbiMultipleOptionsProviderPanelContent(
    private val title: String?,
    private val allowedEmpty: Boolean,
    private val onClickDismiss: () -> Unit,
    private val onSubmit: (List<UbiMultipleOptionsProviderPanelOption>) -> Unit,
    private val options: List<UbiMultipleOptionsProviderPanelOption>,
    private val lazyListState: LazyListState
) {
    /**
     * As an extension on AnimatedVisibilityScope, this can only be called from inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(
                        color = MaterialTheme.colors.background,
                        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                    ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Nothing is shown until the panel has been loaded at least once
            if (reloadCounter.value != 0) {
                // With a non-null title, the dismiss and submit callbacks and allowedEmpty all go
                // to TitleBar. With a null title, only the dismiss callback is wired, through the
                // divider.
                if (title != null) {
                    TitleBar(
                        title,
                        allowedEmpty,
                        onClickDismiss,
                        onSubmit
                    )
                } else {
                    // The remember call keyed on onClickDismiss keeps one wrapper lambda across
                    // recompositions until the callback itself changes.
                    UbiRoundDivider(
                        UbiRoundDividerMode.WithoutTitle,
                        null,
                        remember(onClickDismiss) { { onClickDismiss() } }
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // An empty options list shows UbiEmptyDataView instead of composing a LazyColumn
                // with no rows.
                if (options.isNotEmpty()) {
                    // The list fills the space left under the header and scrolls with the shared
                    // lazyListState.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = lazyListState,
                        content = OptionRowsContent(options)
                    )
                } else {
                    UbiEmptyDataView()
                }
            }
        }
    }
}
