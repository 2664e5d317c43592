/*
 * Compile-time feature flags; as const vals they are inlined where read, so changing one needs a
 * rebuild.
 */
package com.melrorio.android.iotconsole.entities

const val ENABLE_2FA_RECOVERY_CODE = true
const val ENABLE_LINE_NOTIFY = false
const val ENABLE_DYNAMIC_FAQ = true

const val ENABLE_EXTENDED_PRODUCTS = true
const val DEBUG_EXTENDED_PRODUCTS_WITH_EXAMPLE_REPO = false

const val ENABLE_EXTENDED_MODULES = true
const val ENABLE_SIMCARD_MODULES = true
const val ENABLE_ACCOUNT_LEVEL_MQTT = true
const val DEBUG_EXTENDED_MODULES_WITH_BUILT_IN_EXAMPLE = true
