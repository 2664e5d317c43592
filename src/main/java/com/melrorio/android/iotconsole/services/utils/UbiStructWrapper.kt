/*
 * Wraps one value of any type, including null, in a read-only property.
 */
package com.melrorio.android.iotconsole.services.utils

class UbiStructWrapper<T>(val value: T)
