package com.melrorio.android.iotconsole.entities.product_table

/**
 * SyncLED counts as isSync but is always left out of this list.
 */
val List<UbiProductProfile.Feature>.sync get() = this.filter { it.isSync() && it != UbiProductProfile.Feature.SyncLED }
val List<UbiProductProfile.Feature>.mod get() = this.filter { it.isMod() }
