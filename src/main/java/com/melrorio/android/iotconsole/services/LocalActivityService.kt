/*
 * Gives Compose code the hosting activity. Reading it where no provider was set throws
 * IllegalStateException.
 */
package com.melrorio.android.iotconsole.services

import androidx.activity.ComponentActivity
import androidx.compose.runtime.staticCompositionLocalOf

val LocalActivityService = staticCompositionLocalOf<ComponentActivity> {
    throw IllegalStateException("CompositionLocal for LocalActivityService not present.")
}
