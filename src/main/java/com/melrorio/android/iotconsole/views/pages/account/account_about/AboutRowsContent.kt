/*
 * Composable that draws the About page's four link rows in a fixed order through the view's
 * BuildRow, each row wired to a click handler on the view. The context and scope are passed
 * through to those handlers, and the two document rows also get the web view state.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.ubi_web_view.UbiWebViewState
import kotlinx.coroutines.CoroutineScope

/**
 * The About Content's rows content
 */
class AboutRowsContent(
    private val view: UbiAccountAboutView,
    private val context: Context,
    private val scope: CoroutineScope,
    private val webViewState: State<UbiWebViewState>
) {
    @Composable
    operator fun invoke() {
        // The lambda reads webViewState.value when the row is tapped, not during composition, so
        // the handler gets the state as it stands at click time.
        view.BuildRow(
            label = stringResource(R.string.ServiceTerms),
            action = { view.onClickServiceTerms(context, scope, webViewState.value) }
        )
        view.BuildRow(
            label = stringResource(R.string.Privacy),
            action = { view.onClickPrivacy(context, scope, webViewState.value) }
        )
        view.BuildRow(
            label = stringResource(R.string.OfficialWebConsole),
            action = { view.onClickWebConsole(scope, context) }
        )
        // Only this last row sets bottomBorderVisible to false; the others keep the default.
        view.BuildRow(
            label = stringResource(R.string.OfficialPortal),
            bottomBorderVisible = false,
            action = { view.onClickPortal(scope, context) }
        )
    }
}
