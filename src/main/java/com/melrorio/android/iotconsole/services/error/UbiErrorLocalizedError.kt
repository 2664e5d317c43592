package com.melrorio.android.iotconsole.services.error

import android.content.Context

/**
 * LocalizedError
 */
fun UbiError.errorDescription(context: Context): String = message(context)
