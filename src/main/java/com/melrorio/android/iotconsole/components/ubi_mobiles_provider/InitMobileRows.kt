/*
 * Sets the animation flag, then replaces all existing rows with one row per given mobile, keeping
 * their order.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import androidx.compose.runtime.MutableState

fun initMobileRows(
    animateTrigger:MutableState<Boolean>,
    initMobiles:List<String>,
    mobileRows: MutableState<List<MobileRow>>
){
    animateTrigger.value = true
    mobileRows.value = initMobiles.map { MobileRow(mobile = it) }
}
