/*
 * Fills a lazy list with one input row for each entry in the shared row state, followed by a
 * single footer item. The footer holds an add button, which appears only when more than one mobile
 * is allowed. It also holds an error panel whenever the error text is non-empty, and a full-width
 * submit button. The row state and error text are MutableState objects shared with InputRowItem,
 * AddEmptyMobileRowAction and GoAheadAction. Changes those make are read back here on
 * recomposition and update the row count or the error panel.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.MessageType
import com.melrorio.android.iotconsole.components.misc.UbiMessagePanel
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type a lazy list takes as its content, so an instance can be passed in
 * place of a lambda. Each call registers all items again from the current state.
 */
internal class UbiMobilesProviderLazyListContent(
    private val mobileRows: MutableState<List<MobileRow>>,
    private val region: Region,
    private val dirty: Int,
    private val context: Context,
    private val maxMobilesAllowed: Int,
    private val errorMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val onSubmit: (List<String>) -> Unit,
) : (LazyListScope) -> Unit {

    /**
     * Only registers items with the lazy list. Their bodies compose later, as the list lays them
     * out.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // The count is read from the state each time this runs, so adding or removing rows changes
        // how many row items appear. Each item gets the whole row list and its own index.
        lazyListScope.items(mobileRows.value.size) {
            // A new InputRowItem is built for each item and invoked at once with the item scope
            // and index. It gets the shared state rather than a single row.
            InputRowItem(
                region = region,
                mobileRows = mobileRows,
                context = context
            )(this, it)
        }
         // One trailing item holds the whole footer, so it always comes after the last row. With
         // zero rows it is the only item.
         lazyListScope.item {
            // With a limit of one or less, no add button is shown at all.
            if (maxMobilesAllowed > 1){
                Row(
                    modifier = Modifier
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(0.dp)
                ) {
                    // The add action is remembered, keyed on the state object and the limit. The
                    // same instance is kept across recompositions until either key changes.
                    TextButton(
                        onClick = remember(mobileRows, maxMobilesAllowed) {
                            AddEmptyMobileRowAction(
                                maxMobilesAllowed = maxMobilesAllowed,
                                mobileRows = mobileRows,
                            )
                        },
                        content = {
                            Text(
                                text = "+ Add",
                                color = colorResource(id = R.color.ubiStandardBlackColor),
                                style = MaterialTheme.typography.overline.copy(
                                    fontSize = 14.sp
                                ),
                                textAlign = TextAlign.Center,
                                letterSpacing = 0.5.sp
                            )
                        }
                    )
                    // The weighted spacer takes the leftover row width, which keeps the add button
                    // at the start.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
            // An empty string means no error. Any other text is shown above the submit button.
            if (errorMessage.value.isNotEmpty()) {
                UbiMessagePanel(
                    message = errorMessage.value,
                    type = MessageType.Error
                )
            }
            // Unlike the add action, this one is not remembered. A new GoAheadAction is built
            // each time the footer composes.
            Button(
                onClick = GoAheadAction(
                    scope = scope,
                    context = context,
                    region = region,
                    maxMobilesAllowed = maxMobilesAllowed,
                    onSubmit = onSubmit,
                    mobileRows = mobileRows,
                    errorMessage = errorMessage,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp)
                    .height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(R.color.melroRioBlueColor),
                    contentColor = Color.White
                ),
                content = {
                    Text(
                        text = stringResource(id = R.string.generic_submit_label),
                        style = MaterialTheme.typography.button
                    )
                }
            )
        }
    }
}
