/*
 * Supplies the portal page's navigation bar as a composable lambda that is defined once and
 * reused.
 */
package com.melrorio.android.iotconsole.views.pages.portal

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar

/**
 * As a Kotlin object, its lambda field is created a single time, so every caller receives the same
 * instance.
 */
object ComposableSingletonsUbiPortalView {
    // Navigation bar titled with the portal tab name
    internal val lambda_1: @Composable () -> Unit = {
        UbiNavigationBar(title = stringResource(R.string.UbiTabBarItem_Portal))
    }
}
