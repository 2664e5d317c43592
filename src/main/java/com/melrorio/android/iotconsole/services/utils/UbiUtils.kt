/*
 * Declares an empty class with an empty companion object.
 */
package com.melrorio.android.iotconsole.services.utils

public class UbiUtils {
    public companion object {}
}
