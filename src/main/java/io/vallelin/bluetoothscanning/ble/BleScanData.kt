/*
 * Holds one scanned device with its signal strength and its scan record, both as raw bytes and as
 * JSON.
 */
package io.vallelin.bluetoothscanning.ble

import android.bluetooth.BluetoothDevice
import com.google.gson.JsonObject

data class BleScanData(
    val device: BluetoothDevice?,
    val rssi: Int = -90,
    val scanRecordByteArray: ByteArray?,
    val scanRecordJsonObject: JsonObject?
)
