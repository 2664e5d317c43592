/*
 * Gives UbiChannel's companion access to the one shared LastValuesLogger object.
 */
package com.melrorio.android.iotconsole.entities.channel.v2

fun UbiChannel.Companion.getLastValuesLogger(): LastValuesLogger {
    return LastValuesLogger;
}
