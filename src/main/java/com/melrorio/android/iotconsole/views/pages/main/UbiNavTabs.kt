/*
 * Builds the list of bottom navigation tabs for the main page, giving five tabs or three depending
 * on whether the current server's region is custom. Each tab goes through Tab.make, which writes
 * the index into the route template so each tab's route always matches its index.
 */
package com.melrorio.android.iotconsole.views.pages.main

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.entities.UbiServer

object UbiNavTabs {

    data class Tab(val index: Int, val route: String, val tag: String, @StringRes val title: Int, @DrawableRes val icon: Int) {
        companion object {
            /**
             * Replaces "{index}" in the route with the index, so index 2 gives
             * "authed_page/tabs/2"; a route passed without the placeholder is kept unchanged. The
             * icon defaults to the portrait logo.
             */
            fun make(
                index: Int,
                route: String = "authed_page/tabs/{index}",
                tag: String,
                @StringRes title: Int,
                @DrawableRes icon: Int = R.drawable.logo_portrait,
            ): Tab = Tab(index, route.replace("{index}", index.toString()), tag, title, icon)
        }
    }

    fun all(context: Context): List<Tab> =
        when {
            // The region is read on every call, so the result can differ if the current server
            // changes. A custom region gets only Home, Portal and Me, indexed 0 to 2, so Me's
            // route becomes tabs/2 instead of tabs/4.
            !UbiServer.current(context).isRegionCustom() -> listOf(
                Tab.make(0, tag = "UbiNavTabs_Home", title = R.string.UbiTabBarItem_Home, icon = R.drawable.ic_tab_channels_24),
                Tab.make(1, tag = "UbiNavTabs_Portal", title = R.string.UbiTabBarItem_Portal, icon = R.drawable.square_grid_3x3_fill),
                Tab.make(2, tag = "UbiNavTabs_Discover", title = R.string.UbiTabBarItem_Discovery, icon = R.drawable.btn_h5_discovery),
                Tab.make(3, tag = "UbiNavTabs_Help", title = R.string.UbiTabBarItem_Help, icon = R.drawable.btn_h5_help),
                Tab.make(4, tag = "UbiNavTabs_Me", title = R.string.UbiTabBarItem_Me, icon = R.drawable.ic_tab_me_24),
            )
            else                          -> listOf(
                Tab.make(0, tag = "UbiNavTabs_Home", title = R.string.UbiTabBarItem_Home, icon = R.drawable.ic_tab_channels_24),
                Tab.make(1, tag = "UbiNavTabs_Portal", title = R.string.UbiTabBarItem_Portal, icon = R.drawable.square_grid_3x3_fill),
                Tab.make(2, tag = "UbiNavTabs_Me", title = R.string.UbiTabBarItem_Me, icon = R.drawable.ic_tab_me_24),
            )
        }
}
