/*
 * Builds the tabs of the group view: two fixed pages plus one Extended page for each module the
 * auth service lists under the group path key. ofGroup joins the fixed and extended pages. For a
 * shared-access group it keeps only Channels and the extended modules flagged for shared access,
 * in their original order. key gives each page a string id, label resolves its display text, and
 * icon picks its drawable.
 */
package com.melrorio.android.iotconsole.views.pages.group_view

import android.content.Context
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModule
import com.melrorio.android.iotconsole.entities.extended_module.UbiExtendedModulePathKey
import com.melrorio.android.iotconsole.entities.group.UbiGroup
import com.melrorio.android.iotconsole.services.auth.UbiAuthService

sealed class Page {

    data object Channels : Page()
    data object Sharing : Page()

    data class Extended(val module: UbiExtendedModule) : Page()

    val rawValue: String
        get() = key

    val key: String
        get() = when (this) {
            is Channels -> "channels"
            is Sharing -> "sharing"
            is Extended -> "extended(${module.id})"
        }

    fun label(context: Context): String {
        return when (this) {
            is Channels -> context.getString(R.string.GroupPage_Channels)
            is Sharing -> context.getString(R.string.GroupPage_Sharing)

            is Extended -> module.localizedLabel
        }
    }

    val icon: Int
        get() = when (this) {
            is Channels -> R.drawable.list_bullet
            is Sharing -> R.drawable.list_bullet
            is Extended -> R.drawable.list_bullet

        }

    companion object {
        /**
         * Re-read from the auth service on every access; a missing entry yields an empty list.
         */
        private val extendedPages: List<Page>
            get() = UbiAuthService.shared().extendedModules[UbiExtendedModulePathKey.Group.rawValue].orEmpty().map(::Extended)


        fun getAll(): List<Page> {
            return listOf(
                Channels,
                Sharing
            )
        }


        private fun extendedPagesOf(group: UbiGroup): List<Page> {


            return extendedPages.mapNotNull { page ->
                if (group.sharedAccessMark && (page !is Extended || page.module.sharedAccess.not())) {
                    null
                } else {
                    page
                }
            }
        }


        fun ofGroup(group: UbiGroup): List<Page> {
            val all = Page.getAll() + extendedPagesOf(group)


            if (group.sharedAccessMark) {

                // Shared groups only keep the channels page and the extended pages allowed for shared access
                val allSet = all.toSet()
                val sharedPagesSet = (listOf(Channels) + extendedPagesOf(group)).toSet()
                // Sharing drops out here because it is absent from sharedPagesSet, and Extended
                // pages match by data-class equality. Example: all = [Channels, Sharing,
                // Extended(A)] gives [Channels, Extended(A)].
                val visibleSet = allSet.intersect(sharedPagesSet)

                // Filtering the list rather than returning the set keeps the page order.
                return all.filter { it in visibleSet }
            }

            return all
        }
    }
}
