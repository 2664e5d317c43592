package com.melrorio.android.iotconsole.base

/**
 * Each value repeats its constant name, so a tag string maps straight back to its constant. Keep
 * values unique; a duplicate would make two elements indistinguishable.
 */
object UbiTags {

    // region common
    const val Loading = "Loading"
    const val Ok = "Ok"
    const val Cancel = "Cancel"
    // endregion

    // region login
    const val LoginUi_username = "LoginUi_username"
    const val LoginUi_password = "LoginUi_password"
    const val LoginUi_btn_login = "LoginUi_btn_login"
    // endregion

    // region authed ui
    const val AuthedUi = "AuthedUi"
    const val AuthedUi_AuthedUiBottomBar = "AuthedUi_AuthedUiBottomBar"
    // endregion

    // region home
    const val UbiHomeUi = "UbiHomeUi"
    // endregion

    // region nav tabs
    const val UbiNavTabs_Home = "UbiNavTabs_Home"
    const val UbiNavTabs_Discover = "UbiNavTabs_Discover"
    const val UbiNavTabs_Portal = "UbiNavTabs_Portal"
    const val UbiNavTabs_Inbox = "UbiNavTabs_Inbox"
    const val UbiNavTabs_Help = "UbiNavTabs_Help"
    const val UbiNavTabs_Me = "UbiNavTabs_Me"
    // endregion

    // region me
    const val UbiAccountView = "UbiAccountView"
    // endregion
}
