/*
 * Returns its Int argument unchanged, so index 5 maps to 5.
 */
package com.melrorio.android.iotconsole.components.ubi_batch_control_provider

val IndexKeyFunction1: ((Int) -> Int)? = { it }
