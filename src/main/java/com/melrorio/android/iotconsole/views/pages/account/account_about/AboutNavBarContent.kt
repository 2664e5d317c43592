/*
 * Compose top bar for the About page: invoking it draws a UbiNavigationBar titled with the About
 * App string and forwards back presses to the supplied callback.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar

class AboutNavBarContent(private val onNavigateBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        UbiNavigationBar(
            title = stringResource(R.string.Account_AboutApp),
            onNavigateBack = onNavigateBack
        )
    }
}
