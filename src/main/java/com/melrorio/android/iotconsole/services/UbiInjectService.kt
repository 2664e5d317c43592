/*
 * Keeps objects in one process-wide map keyed by name and class; get casts back what bind stored
 * under the same name and type.
 */
package com.melrorio.android.iotconsole.services

object UbiInjectService {
    // Bound objects, keyed by name and type
    val dict: MutableMap<Pair<String, Any>, Any> = mutableMapOf()

    inline fun <reified T : Any> bind(name: String, `object`: T) {
        dict[Pair(name, T::class)] = `object` as Any
    }

    inline fun <reified T : Any> get(name: String): T {
        return dict[Pair(name, T::class)] as T
    }
}
