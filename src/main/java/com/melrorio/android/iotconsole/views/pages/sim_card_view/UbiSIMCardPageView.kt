/*
 * Loads and shows one SIM card, picked by the "id" navigation argument, on two tabs. A launched
 * effect keyed on that ICCID runs loadData once, which fills the remembered profile and usage
 * states only when it succeeds. The Detail and Charts tabs read those states and show placeholders
 * while they are null. The tab row writes a remembered string-resource id, and a when on that id
 * picks which tab to compose. When the Charts tab asks to open the usage logs, the request goes
 * through a composition-scoped coroutine into a provider state. That same state is handed to
 * UbiSIMCardUsageLogsProviderModifier at the page root.
 */
package com.melrorio.android.iotconsole.views.pages.sim_card_view

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.UbiApp
import com.melrorio.android.iotconsole.components.ubi_nav_bar.UbiNavigationBar
import com.melrorio.android.iotconsole.entities.UbiTimezone
import com.melrorio.android.iotconsole.entities.account.computedTimezone
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardProfile
import com.melrorio.android.iotconsole.entities.sim_card.UbiSIMCardUsage
import com.melrorio.android.iotconsole.extensions.startDayOfMonth
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.services.remote.UbiRemoteService
import com.melrorio.android.iotconsole.services.remote.sim_card.getSIMCardProfile
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.UbiSIMCardChartsView
import com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components.UbiSIMCardUsageLogsProviderModifier
import com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.charts.components.UbiSIMCardUsageLogsProviderState
import com.melrorio.android.iotconsole.views.pages.sim_card_view.tabs.detail.UbiSIMCardDetailView
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The SIM card page (authed/simcard/{id}/info, id being the ICCID) with its Detail and Charts tabs.
 */
@Composable
fun UbiSIMCardPageView(
    context: Context,
    arguments: Bundle?,
    onNavigateBack: () -> Unit
) {
    // Scope is tied to this composition, so a pending open call is cancelled when the page leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    // Null when the bundle or the "id" key is missing; the title then shows an empty string and
    // loadData reports the error.
    val iccid = arguments?.getString("id")

    // Tabs are keyed by their label's string resource.
    val tabs = listOf(R.string.SIMCardPage_Detail, R.string.SIMCardPage_Charts)
    // Holds a resource id rather than an index, so the colour test and the when below compare
    // ints; it starts on Detail.
    val selectedTab = remember { mutableStateOf(tabs[0]) }

    // Null until loaded; the tabs show their placeholder until then.
    val profile = remember { mutableStateOf<UbiSIMCardProfile?>(null) }
    // Written only by loadData after a successful request, so a failed load leaves both tabs on
    // their placeholders.
    val usage = remember { mutableStateOf<UbiSIMCardUsage?>(null) }

    // Remembered so the same instance is shared by the Charts callback and the provider modifier
    // across recompositions.
    val usageLogsProviderState = remember { UbiSIMCardUsageLogsProviderState() }

    // Keyed on the ICCID, so it runs once per entry and restarts, cancelling the earlier load,
    // only if the id changes; profile and usage are not cleared on a restart.
    LaunchedEffect(iccid) {
        loadData(context, iccid, profile, usage)
    }

    // The navigation bar's back action is the caller's onNavigateBack, which the route guards
    // against double pops.
    Scaffold(
        scaffoldState = rememberScaffoldState(),
        topBar = {
            UbiNavigationBar(
                title = iccid ?: "",
                onNavigateBack = onNavigateBack
            )
        }
    ) {
        // Applying the Scaffold's inner padding keeps the tab row below the top bar.
        Column(
            modifier = Modifier.padding(it)
        ) {
            Row(
                modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Tabs are laid out left to right in the order of the tabs list.
                for (tab in tabs) {
                    Text(
                        color = if (selectedTab.value == tab) {
                            // Only the selected tab gets the app text colour; the rest use the
                            // theme's secondary colour.
                            UbiAppStyle.styleSheet.melroRioTextColor
                        } else {
                            MaterialTheme.colors.secondary
                        },
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .clickable { selectedTab.value = tab }
                            .padding(6.dp),
                        text = stringResource(tab),
                        style = TextStyle(fontSize = 14.sp)
                    )
                }
            }
            Divider()
            // Any id other than Detail falls to Charts, so a third entry in tabs needs its own
            // branch here.
            when (selectedTab.value) {
                // profile.value may still be null here; the Detail view gets the ICCID either way.
                R.string.SIMCardPage_Detail -> UbiSIMCardDetailView(iccid, profile.value)
                else -> UbiSIMCardChartsView(usage.value) { theUsage ->
                    coroutineScope.launch {
                        // Launched on the page's scope because the click callback is not itself a
                        // coroutine.
                        usageLogsProviderState.open(theUsage)
                    }
                }
            }
        }
    }
    // Placed after the Scaffold at the page root and given the state that the Charts callback
    // opens.
    UbiSIMCardUsageLogsProviderModifier(usageLogsProviderState)
}

/**
 * One sim/iccid/view request gives both the profile and this month's usage, in the account's
 * timezone. Errors are shown and the page keeps its placeholders.
 */
private suspend fun loadData(
    context: Context,
    iccid: String?,
    profile: MutableState<UbiSIMCardProfile?>,
    usage: MutableState<UbiSIMCardUsage?>
) {
    // Validation and request share one try, so every failure, including a missing ICCID, ends in
    // the same error dialog.
    try {
        // Null or empty both stop here before any request is made, leaving profile and usage null.
        if (iccid.isNullOrEmpty()) {
            throw UbiError.UnexpectedWithMessage("No expected ICCID.")
        }
        // The remote call runs on the IO dispatcher; the state writes below happen after it
        // resumes on the caller's context.
        val resp = withContext(Dispatchers.IO) {
            UbiRemoteService.singleton.getSIMCardProfile(context, iccid)
        }
        // Falls back to UbiTimezone.empty when no account is signed in.
        val timezone = UbiAuthService.shared().currentAccount.value?.computedTimezone ?: UbiTimezone.empty
        // One Date serves both as the range end and as the base for the start of the month, so
        // both bounds describe the same instant.
        val now = Date()
        // Profile is set first, so if FromRaw throws, the Detail tab still shows data while usage
        // stays null.
        profile.value = resp.profile
        // The usage range runs from the first day of the current month, as seen in the account's
        // timezone, up to now.
        usage.value = UbiSIMCardUsage.FromRaw(
            resp.parsedResp,
            now.startDayOfMonth(timezone.toTimeZone()),
            now,
            timezone
        )
    } catch (ex: Exception) {
        // States are left untouched, so the tabs keep whatever they showed before the failure.
        UbiApp.singleton.dialogEventDispatcher.showError(context, ex)
    }
}
