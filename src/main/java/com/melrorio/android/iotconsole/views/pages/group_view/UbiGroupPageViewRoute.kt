/*
 * Adds the group info destination to a navigation graph, with a slide-in enter transition and a
 * slide-out-plus-fade exit. The group page's callbacks are wired to the controller. The back
 * callback is guarded by remembered state. Channel and gateway taps navigate to the channel or
 * gateway view route built from the tapped item's channelId; the gateway route also carries the
 * given command.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.spring
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

import com.google.accompanist.navigation.animation.composable
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

/**
 * Registers the group page. Home opens it as groupInfo.url(groupId) followed by the URL-encoded
 * group name, the channel count and the shared mark; Navigation decodes each path argument before
 * the page reads it.
 */
@OptIn(ExperimentalAnimationApi::class)
fun NavGraphBuilder.registerRouteUbiGroupInfo(
    navController: NavHostController
) {
    // The three placeholders follow the base route in this order, so a URL must supply all three
    // segments to match this destination.
    composable(
        route = UbiNavRoute.groupInfo.route + "/{groupName}/{totalChannels}/{sharedAccessMark}",
        enterTransition = {
            slideInHorizontally(
                initialOffsetX = { it },
                animationSpec = spring()
            )
        },
        exitTransition = {
            slideOutHorizontally(
                targetOffsetX = { it }
            ) + fadeOut()
        }
    ) {
        val context = LocalContext.current
        // Only the first navigateUp call pops this entry.
        val navigateUpTriggered = remember { mutableStateOf(false) }
        // it.arguments is the back stack entry's bundle holding the decoded path arguments, and it
        // is passed to the page unchanged.
        UbiGroupPageView(
            context = context,
            arguments = it.arguments,
            onNavigateBack = {
                if (!navigateUpTriggered.value) {
                    // The flag is remembered per composition of this destination, so a later
                    // navigation back here starts with it cleared.
                    navigateUpTriggered.value = true
                    navController.navigateUp()
                }
            },
            onNavigateChannel = { channel ->
                navController.navigate(UbiNavRoute.viewChannel.urlVirtualField(channel.channelId, null))
            },
            onNavigateGateway = { gateway, command ->
                navController.navigate(UbiNavRoute.viewGateway.urlVirtualField(gateway.channelId, command))
            }
        )
    }
}
