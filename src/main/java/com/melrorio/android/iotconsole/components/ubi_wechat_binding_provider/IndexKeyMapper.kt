/*
 * Identity mapping: each list index is returned unchanged as its key.
 */
package com.melrorio.android.iotconsole.components.ubi_wechat_binding_provider

internal val indexKeyMapper: (Int) -> Int = { index -> index }
