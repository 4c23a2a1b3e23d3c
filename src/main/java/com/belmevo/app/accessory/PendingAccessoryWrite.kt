/*
 * Pairs a GATT characteristic with the bytes to write to it.
 */
package com.belmevo.app.accessory

import android.bluetooth.BluetoothGattCharacteristic

internal class PendingAccessoryWrite(
    val characteristic: BluetoothGattCharacteristic,
    val bytes: ByteArray
)
