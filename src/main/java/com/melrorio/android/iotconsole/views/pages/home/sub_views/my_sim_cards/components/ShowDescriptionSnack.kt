/*
 * Sends a description to the dialog event dispatcher on the UbiApp singleton for display as a
 * snack; run suspends, so call it from a coroutine.
 */
package com.melrorio.android.iotconsole.views.pages.home.sub_views.my_sim_cards.components

import com.melrorio.android.iotconsole.UbiApp

/**
 * 显示描述信息消息条
 * @param description 描述信息
 */
@Suppress("FunctionName")
internal class ShowDescriptionSnack(private val description: String) {
    suspend fun run() {
        // 描述非空时才显示
        if (description.isNotEmpty()) {
            UbiApp.singleton.dialogEventDispatcher.showSnack(description)
        }
    }
}
