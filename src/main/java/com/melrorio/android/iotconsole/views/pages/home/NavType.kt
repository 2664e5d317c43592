/*
 * Describes a navigation target as one of three cases: a default with no data, a route, or an
 * extended module.
 */
package com.melrorio.android.iotconsole.views.pages.home

import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

sealed class NavType {
    data object Default: NavType()
    data class Route(
        val route: UbiNavRoute
    ): NavType()
    data class ExtendedModule(
        val module: UbiExtendedModule
    ): NavType()
}
