/*
 * Derives a lazy-list item key from an index by passing that index and the timezone stored there
 * to the supplied key function.
 */
package com.melrorio.android.iotconsole.components.ubi_timezones_provider

import com.melrorio.android.iotconsole.entities.UbiTimezone

class TimezoneItemKeyProvider(
    private val key: (Int, Any) -> Any,
    private val items: List<UbiTimezone>,
) : (Int) -> Any {
    /**
     * An index outside items throws before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
