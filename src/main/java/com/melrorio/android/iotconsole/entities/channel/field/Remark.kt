/*
 * Holds a remark as either plain text or a composable content builder.
 */
package com.melrorio.android.iotconsole.entities.channel.field

import androidx.compose.runtime.Composable

sealed class Remark {
    data class Text(val text: String) : Remark()
    data class View(val viewBuilder: @Composable () -> Unit) : Remark()
}
