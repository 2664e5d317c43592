/*
 * Draws a 20 dp icon for the channel field currently held as field Y in the shared form state. It
 * is tinted to suit the theme background, in the same way as the field X icon.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrorio.android.iotconsole.entities.channel.field.UbiChannelField
import com.melrorio.android.iotconsole.entities.channel.field.icon
import com.melrorio.android.iotconsole.views.pages.channel_view.tabs.virtual_fields.edit.form.UbiVirtualFieldDataForm

internal class UbiChannelVirtualFieldFieldYIcon(
    private val dataForm: MutableState<UbiVirtualFieldDataForm>,
) {

    @Composable
    operator fun invoke() {
        // The cast throws ClassCastException if fieldY holds anything other than a
        // UbiChannelField, so field Y must be set before this composes. Reading dataForm.value
        // here redraws the icon when the form is replaced.
        Icon(
            painter = painterResource(
                (dataForm.value.fieldY.value as UbiChannelField).icon
            ),
            contentDescription = null,
            modifier = Modifier.size(20.dp),

            tint = MaterialTheme.colors.contentColorFor(MaterialTheme.colors.background)
        )
    }
}
