/*
 * Holds one navigation-destination lambda that ignores its back-stack entry and shows PendingUi.
 */
package com.melrorio.android.iotconsole.views.pages.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.melrorio.android.iotconsole.views.pages.pending.PendingUi

internal object ComposableSingletonsUbiNavGraphKt {
    /**
     * The AnimatedVisibilityScope receiver lets it serve as animated destination content.
     */
    val lambda1: @Composable (AnimatedVisibilityScope.(NavBackStackEntry) -> Unit) =
        {
            PendingUi()
        }
}
