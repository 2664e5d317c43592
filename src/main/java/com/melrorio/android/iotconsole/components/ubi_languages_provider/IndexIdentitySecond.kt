/*
 * Maps an index to the same index, unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

internal val indexIdentitySecond : ((Int)->Int) = { it }
