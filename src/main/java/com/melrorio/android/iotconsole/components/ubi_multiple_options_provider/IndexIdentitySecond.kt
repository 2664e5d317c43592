/*
 * Another identity index mapping: any input returns as is, so 7 stays 7.
 */
package com.melrorio.android.iotconsole.components.ubi_multiple_options_provider

private val IndexIdentitySecond: (Int) -> Int = { it }
