package com.melrorio.android.iotconsole.components.ubi_otc_provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.extensions.string

/**
 *
 * Description: Send verification code label
 */
fun interface SendCodeButtonLabel {
    @Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke()
}

internal class SendCodeButtonLabelImpl constructor(
    private val remainingTimeState: MutableState<Int>
) : SendCodeButtonLabel {
    @Composable
    override fun RowScope.invoke() {
        // Appends the seconds left only while the countdown is above zero, e.g. 42 adds "(42)".
        // At 0 only the plain label shows.
        Text(
            text = stringResource(R.string.OTCProvider_SendCode) + if (remainingTimeState.value > 0
            ) "(${remainingTimeState.value.string})" else ""
        )
    }
}
