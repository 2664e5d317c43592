/*
 * Defines the home screen's navigation entries: six fixed pages plus one entry for each extended
 * module. Each entry maps itself to a navigation type, a string key, a label and an icon. The
 * companion builds the home list by appending the extended modules that the shared auth service
 * holds under the Home path key to the fixed entries. All properties are getters, so values are
 * recomputed on every access and nothing is cached.
 */
package com.melrorio.android.iotconsole.views.pages.home

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.services.auth.UbiAuthService
import com.melrorio.android.iotconsole.views.pages.main.UbiNavRoute

/**
 * Being sealed lets `key` and `localizedLabel` cover every case without an else branch.
 */
sealed class UbiHomeNavItem {
    data object MyGroups: UbiHomeNavItem()
    data object MyChannels: UbiHomeNavItem()
    data object MyGateways: UbiHomeNavItem()
    data object OthersGroups: UbiHomeNavItem()
    data object OthersChannels: UbiHomeNavItem()
    data object MySimCards: UbiHomeNavItem()
    data class Extended(val module: UbiExtendedModule): UbiHomeNavItem()

    val type: NavType
        get() {
            // Only MySimCards and Extended get their own destination; the four group, channel and
            // gateway entries all fall through to Default.
            return when(this) {
                is MySimCards -> {
                    NavType.Route(UbiNavRoute.ubiMySIMCardList)
                }
                is Extended -> {
                    NavType.ExtendedModule(module)
                }
                else -> {
                    NavType.Default
                }
            }
        }

    val rawValue: String
        get() = key

    val key: String
        get() {
            // An Extended key embeds the module id, so id 7 gives "extended(7)"; two modules
            // sharing an id produce the same key.
            return when(this) {
                is MyGroups -> {
                    "MyGroups"
                }
                is MyChannels -> {
                    "MyChannels"
                }
                is MyGateways -> {
                    "MyGateways"
                }
                is OthersGroups -> {
                    "OthersGroups"
                }
                is OthersChannels -> {
                    "OthersChannels"
                }
                is MySimCards -> {
                    "MySimCards"
                }
                is Extended -> {
                    "extended(${module.id})"
                }
            }
        }

    /**
     * Typed Any because fixed cases return an Int string resource id while Extended returns the
     * module's own label, so callers must handle both kinds.
     */
    val localizedLabel: Any
        get() {
            return when(this) {
                is MyGroups -> {
                    R.string.Home_MyGroups
                }
                is MyChannels -> {
                    R.string.Home_MyChannels
                }
                is MyGateways -> {
                    R.string.Home_MyGateways
                }
                is OthersGroups -> {
                    R.string.Home_OthersGroups
                }
                is OthersChannels -> {
                    R.string.Home_OthersChannels
                }
                is MySimCards -> {
                    R.string.Home_MySIMCards
                }
                is Extended -> {
                    module.localizedLabel
                }
            }
        }

    val icon: Int
        get() {
            return when(this) {
                is MyGroups -> {
                    R.drawable.my_groups
                }
                is MyChannels -> {
                    R.drawable.my_channels
                }
                is MyGateways -> {
                    R.drawable.my_gateways
                }
                is OthersGroups -> {
                    R.drawable.others_groups
                }
                is OthersChannels -> {
                    R.drawable.others_channels
                }
                is MySimCards -> {
                    R.drawable.my_simcards
                }
                else -> {
                    // Only Extended reaches this branch, so every extended module shows the
                    // question-mark icon.
                    R.drawable.questionmark_circle
                }
            }
        }

    companion object {
        /**
         * MyChannels is also the first entry in `all`.
         */
        val default: UbiHomeNavItem = MyChannels

        /**
         * The order here is the display order of the fixed entries, and a new list is built on
         * each access.
         */
        private val all: List<UbiHomeNavItem>
            get() = listOf(
                MyChannels,
                MyGateways,
                MyGroups,
                OthersChannels,
                OthersGroups,
                MySimCards,
            )

        fun ofCurrent(): List<UbiHomeNavItem> {
            val compactPageItems = all
            val extendedPages = extendedPages
            // Fixed entries always come first, followed by the extended entries in the order the
            // service returns them.
            return compactPageItems + extendedPages
        }

        private val extendedPages: List<UbiHomeNavItem>
            get() {
                // If no modules are stored for the Home key, this is empty and `ofCurrent` returns
                // only the six fixed entries.
                val modules = UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.Home.rawValue] ?: listOf()
                return modules.map {
                    Extended(it)
                }
            }
    }
}
