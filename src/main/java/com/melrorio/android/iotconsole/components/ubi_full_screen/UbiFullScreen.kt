package com.melrorio.android.iotconsole.components.ubi_full_screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle

/**
 * States that take the whole area of a list: loading, and no data.
 */
object UbiFullScreen {

    /**
     * A spinner in the middle of the area, with the message under it when one is given.
     */
    @Composable
    fun LoadingFull(message: String?) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(40.dp),
                color = UbiAppStyle.styleSheet.melroRioLoadingColor
            )
            if (!message.isNullOrEmpty()) {
                Text(
                    text = message,
                    color = UbiAppStyle.styleSheet.melroRioTextColor,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    /**
     * The empty-data picture and text over the whole area.
     */
    @Composable
    fun LNoDataFullScreen() {
        UbiEmptyDataView()
    }
}
