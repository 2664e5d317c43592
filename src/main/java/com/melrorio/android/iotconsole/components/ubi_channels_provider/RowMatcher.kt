/*
 * Predicate that matches rows equal to the given row, used to remove them.
 */
package com.melrorio.android.iotconsole.components.ubi_channels_provider

internal fun rowMatcher(
    row: ChannelRow
): (ChannelRow) -> Boolean = { itemRow ->
    itemRow == row
}
