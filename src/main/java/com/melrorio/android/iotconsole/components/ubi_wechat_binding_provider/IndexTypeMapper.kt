/*
 * Identity mapping: each list index serves directly as its item type.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

internal val indexTypeMapper: (Int) -> Int = { index -> index }
