/*
 * Broadcasts values to collectors through a shared flow that keeps no replay, and exposes the same
 * read-only view under two property names.
 */
package com.melrorio.android.iotconsole.property_wrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class UbiEventFlow<RawType> {
    private val subject = MutableSharedFlow<RawType>()

    val values: Flow<RawType> = subject.asSharedFlow()
    val publisher: Flow<RawType> = subject.asSharedFlow()

    fun send(value: RawType) {
        // Each call starts its own main-thread coroutine, so send returns at once. A value sent
        // while nothing collects is dropped.
        CoroutineScope(Dispatchers.Main).launch {
            subject.emit(value)
        }
    }
}
