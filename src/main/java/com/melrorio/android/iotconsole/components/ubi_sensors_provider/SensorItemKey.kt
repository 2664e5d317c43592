package com.melrorio.android.iotconsole.components.ubi_sensors_provider

// Computes the list key of the item at the given index from the index and the item itself
internal class SensorItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
): (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
