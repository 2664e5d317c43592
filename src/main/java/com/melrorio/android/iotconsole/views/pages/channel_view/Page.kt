/*
 * Builds the ordered tab list for a channel and gives each tab its key, localized label, sort
 * position and icon. ofChannel chooses built-in pages by whether the channel is a gateway, appends
 * extended-module pages read from the shared auth service, trims the list for shared channels,
 * then sorts by index. Built-in pages are singletons with fixed indexes from 0.0 to 8.0, while
 * Extended pages take their index, id and label from the wrapped module, so a module's index
 * decides where it falls among the built-ins.
 */
package com.melrorio.android.iotconsole.views.pages.channel_view

import android.content.Context

import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.channel.v2.UbiChannel
import com.melrorio.android.iotconsole.entities.channel.v2.qrcode
import com.melrorio.android.iotconsole.entities.channel.v2.isGateway
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.extensions.string.isAscii
import com.melrorio.android.iotconsole.services.auth.UbiAuthService

sealed class Page {
    companion object {

        /**
         * Reads the modules registered under the channel path key; when no entry exists, the
         * result is an empty list rather than null.
         */
        private fun getExtendedPagesForChannel(): List<Extended> =
            (UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.Channel.rawValue]?:
            listOf()).map {
                Extended(module = it)
            }

        private fun getExtendedPagesForGateway(): List<Extended> =
            (UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.Gateway.rawValue]?:
            listOf()).map {
                Extended(module = it)
            }

        /**
         * Keeps modules whose isSupportQRCode accepts the channel's qrcode; for a channel with
         * sharedAccessMark, the module must also allow sharedAccess, and otherwise sharedAccess is
         * not checked.
         */
        private fun extendedPagesOf(
            context: Context,
            channel: UbiChannel,
        ): List<Page> =
            (if (channel.isGateway(context)) {
                getExtendedPagesForGateway()
            } else {
                getExtendedPagesForChannel()
            }).filter {
                it is Extended &&
                    ((!channel.sharedAccessMark &&
                        it.module.isSupportQRCode(context, channel.qrcode)) ||
                        (channel.sharedAccessMark &&
                            it.module.sharedAccess &&
                            it.module.isSupportQRCode(context, channel.qrcode)))
            }

        fun ofChannel(
            context: Context,
            channel: UbiChannel,
        ): List<Page> {
            // Gateways get six built-in pages, leaving out VirtualFields, Misc and Sharing, while
            // other channels get all nine.
            val pages = if(channel.isGateway(context)) {
                mutableListOf(
                    Glance,
                    Detail,
                    Charts,
                    Rules,
                    Settings,
                    Logs,
                )
            } else {
                mutableListOf(
                    Glance,
                    Detail,
                    Charts,
                    Rules,
                    Settings,
                    VirtualFields,
                    Logs,
                    Misc,
                    Sharing,
                )
            }.apply {
                // Extended pages are appended after the built-ins, and sortedBy is stable, so a
                // built-in page stays ahead of an extended page with the same index.
                addAll(extendedPagesOf(context, channel))
            }.toList()

            // Sorting by index lets a module with index 2.5 land between Charts (2.0) and Logs
            // (3.0).
            return if (channel.sharedAccessMark) {
                // Shared channels only expose the read-only pages and shared-access extended modules
                val availablePages = pages.intersect(
                    setOf(
                        Glance,
                        Detail,
                        Charts,
                    )
                )

                // Extended pages already passed the sharedAccess check in extendedPagesOf, so they
                // are kept here without further checks.
                pages.filter {
                    it is Extended || availablePages.contains(it)
                }
            } else {
                pages
            }.sortedBy { it.index }
        }
    }

    /**
     * ================
     *     INSTANCE
     * ================
     */
    data object Glance : Page()
    data object Detail : Page()
    data object Charts : Page()
    data object Logs : Page()
    data object Rules : Page()
    data object Settings : Page()
    data object VirtualFields : Page()
    data object Misc : Page()
    data object Sharing : Page()
    data class Extended(val module: UbiExtendedModule) : Page()

    /**
     * Orders by index and breaks ties by the key string, so two Extended pages both at 10.0 with
     * ids a and b put extended(a) first; ofChannel sorts by index alone and does not call this.
     */
    operator fun compareTo(other: Page): Int =
        if (this.index == other.index) {
            this.key.compareTo(other.key)
        } else {
            this.index.compareTo(other.index)
        }

    fun getRawValue(): String = key

    /**
     * Extended keys embed the module id, so modules with distinct ids get distinct keys.
     */
    val key: String
        get() = when (this) {
            is Glance -> "glance"
            is Detail -> "detail"
            is Charts -> "charts"
            is Logs -> "logs"
            is Rules -> "rules"
            is Settings -> "settings"
            is VirtualFields -> "virtualFields"
            is Misc -> "misc"
            is Sharing -> "sharing"
            is Extended -> "extended(${module.id})"
        }

    fun label(context: Context): String =
        when (this) {
            is Glance -> context.getString(R.string.ChannelPage_Glance)
            is Detail -> context.getString(R.string.ChannelPage_Detail)
            is Charts -> context.getString(R.string.ChannelPage_Charts)
            is Logs -> context.getString(R.string.ChannelPage_Logs)
            is Rules -> context.getString(R.string.ChannelPage_Rules)
            is Settings -> context.getString(R.string.ChannelPage_Settings)
            is VirtualFields -> context.getString(R.string.ChannelPage_VirtualFields)
            is Misc -> context.getString(R.string.ChannelPage_Misc)
            is Sharing -> context.getString(R.string.ChannelPage_Sharing)
            is Extended -> module.localizedLabel
        }

    val index: Double
        get() {
            return when (this) {
                is Glance -> 0.0
                is Detail -> 1.0
                is Charts -> 2.0
                is Logs -> 3.0
                is Rules -> 4.0
                is Settings -> 5.0
                is VirtualFields -> 6.0
                is Misc -> 7.0
                is Sharing -> 8.0
                is Extended -> module.index
            }
        }

    /**
     * Built-in pages return a drawable resource id, but Extended pages return a String, so callers
     * must check the runtime type.
     */
    fun icon(context: Context): Any =
        when (this) {
            is Glance -> R.drawable.mail_and_text_magnifyingglass
            is Detail -> R.drawable.list_bullet_rectangle
            is Charts -> R.drawable.chart_xyaxis_line
            is Logs -> R.drawable.calendar
            is Rules -> R.drawable.rectangle_3_offgrid
            is Settings -> R.drawable.clock_arrow_2_circlepath
            is VirtualFields -> R.drawable.sensor
            is Misc -> R.drawable.ellipsis_curlybraces
            is Sharing -> R.drawable.square_and_arrow_up
            // Extended modules show the start of their label as a text icon
            is Extended -> module.localizedLabel.let { localizedLabel ->
                if (localizedLabel.all { it.isAscii }) {
                    // An all-ASCII label such as Maps gives Ma, a label with any non-ASCII
                    // character such as Éclair gives only É, and an empty label gives an empty
                    // string.
                    localizedLabel.take(2)
                } else {
                    localizedLabel.take(1)
                }
            }
        }
}
