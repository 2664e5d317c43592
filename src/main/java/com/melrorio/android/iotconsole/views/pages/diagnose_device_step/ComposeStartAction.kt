/*
 * Wraps a no-argument callback that launches enableNotificationsAction in the given scope, passing
 * the shared characteristic and GATT holders rather than their current values.
 */
package com.melrorio.android.iotconsole.views.pages.diagnose_device_step

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ComposeStartAction(
    private val scope: CoroutineScope,
    private val characteristic: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    private val bluetoothGatt: Ref.ObjectRef<BluetoothGatt?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The holders are passed themselves, so their elements are read only when this coroutine
        // runs.
        scope.launch { enableNotificationsAction(characteristic, bluetoothGatt, context) }
    }

}
