package com.melrorio.android.iotconsole.services.error

/**
 * whether the error is an unexpected one
 */
fun UbiError.isFatal() = this is UbiError.UnexpectedWithMessage
