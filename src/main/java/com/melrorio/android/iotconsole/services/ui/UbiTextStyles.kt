package com.melrorio.android.iotconsole.services.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Title of each step of the add-device flow: bold, 20sp, centred. The colour comes from the caller.
 */
val TextStyle.Companion.ubiAddDeviceTitle: TextStyle
    get() = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
