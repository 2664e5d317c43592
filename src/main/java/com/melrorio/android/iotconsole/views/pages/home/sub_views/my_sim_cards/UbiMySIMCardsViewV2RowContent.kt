/*
 * Lays out a header row with a 100dp-wide search bar followed by a tappable plus icon. Tapping the
 * search bar launches UbiMySIMCardsView_V2SearchBarV3Effect in the supplied coroutine scope, so
 * that work runs outside the click handler. The effect receives the search provider state and the
 * shared search sheet state. Tapping the icon runs a SimCardSetupClick built from the scope, the
 * context, the navigation callback, the title reference, and the scan, prompt and photo picker
 * states. The search bar displays the same search sheet state that is handed to the effect.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_photo_picker.UbiPhotoPickerState
import com.melrorio.android.iotconsole.components.ubi_prompt_provider.UbiPromptProviderState
import com.melrorio.android.iotconsole.components.ubi_scan.UbiScanCodeProviderState
import com.melrorio.android.iotconsole.components.ubi_search_bar.UbiSearchBar_V3
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderPanelDataSheet
import com.melrorio.android.iotconsole.views.pages.home.components.search_provider.UbiSearchProviderState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Header row content for the SIM card page: a search bar plus an add button, holding the shared
 * states it passes down to the search bar and SimCardSetupClick.
 */
internal class UbiMySIMCardsViewV2RowContent(
    var search: MutableState<UbiSearchProviderPanelDataSheet>,
    var scope: CoroutineScope,
    var searchProviderState: State<UbiSearchProviderState>,
    var context: Context,
    var onNavigate: (String) -> Unit,
    var title: Ref.ObjectRef<String>,
    var scanCodeProviderState: State<UbiScanCodeProviderState>,
    var promptProviderState: State<UbiPromptProviderState>,
    var photoPickerState: State<UbiPhotoPickerState>
) {
    /**
     * Declared as an operator so an instance can be called like a composable function. Reading
     * search.value here makes the row recompose whenever the sheet changes.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Padding is applied after width, so it falls inside the 100dp, and the bar's content
            // gets 100 − 10 = 90dp.
            UbiSearchBar_V3(
                search = search.value,
                onClick = { scope.launch { UbiMySIMCardsView_V2SearchBarV3Effect(searchProviderState, search) } },
                modifier = Modifier
                    .width(100.dp)
                    .padding(start = 10.dp)
            )
            // Remembered so the same interaction source survives recompositions. A new
            // SimCardSetupClick, however, is created on each recomposition and passed as the click
            // handler.
            val interactionSource: MutableInteractionSource =
                remember { MutableInteractionSource() }
            // "Add" button without ripple indication
            Row(
                modifier = Modifier
                    .width(40.dp)
                    .fillMaxHeight()
                    .padding(4.dp)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = SimCardSetupClick(
                            scope,
                            context,
                            onNavigate,
                            title,
                            scanCodeProviderState,
                            promptProviderState,
                            photoPickerState
                        )
                    ),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The box is 40dp wide with 4dp padding on each side, which leaves 40 − 8 = 32dp,
                // and the 20dp icon is centered in that space. With no content description, the
                // icon carries no accessibility label.
                Icon(
                    painter = painterResource(id = R.drawable.plus_circle),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = UbiAppStyle.styleSheet.melroRioTextColor
                )
            }
        }
    }
}
