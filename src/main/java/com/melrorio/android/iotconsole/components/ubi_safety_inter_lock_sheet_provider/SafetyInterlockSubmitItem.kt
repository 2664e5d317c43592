/*
 * Draws a full-width rounded button as a lazy-list item, and each click launches submit on the
 * given scope with the callback and the field-to-group state. The click handler only starts a
 * coroutine, so the submit runs after onClick has returned. The button's content comes from
 * `lambda-1`.
 */
package com.melrorio.android.iotconsole.components.ubi_safety_inter_lock_sheet_provider

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SafetyInterlockSubmitItem(
    private val scope: CoroutineScope,
    private val onSubmit: (String) -> Unit,
    private val groupsDict: MutableState<Map<UbiChannelField, Int?>>
) {
    /**
     * Call this from a lazy-list item block, passing that block's LazyItemScope as the argument.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
            Button(
                onClick = {
                    scope.launch {
                        // Each tap launches its own coroutine, and nothing here stops a second tap
                        // from starting another submit.
                        submit(onSubmit, groupsDict)
                    }
                },
                modifier = Modifier
                    .padding(5.dp)
                    .padding(horizontal = 12.dp)
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = colorResource(R.color.melroRioBlueColor),
                    contentColor = Color.White
                )
            ) {
                `lambda-1`()
            }
        }
    }
}
