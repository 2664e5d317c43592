/*
 * Maps an index to the same index, unchanged.
 */
package com.melrorio.android.iotconsole.components.ubi_languages_provider

internal val indexIdentityFirst : ((Int)->Int) = { it }
