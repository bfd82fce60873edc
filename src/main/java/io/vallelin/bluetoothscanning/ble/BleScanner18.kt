/*
 * Runs the adapter-level LE scan for API 18–20. Each result that has both a device and a record
 * goes to the shared callback as a one-item list, with no JSON form.
 */
package io.vallelin.bluetoothscanning.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import io.vallelin.bluetoothscanning.utils.ThreadPoolExecutorUtils
import java.util.concurrent.ThreadPoolExecutor

/**
 * BleScanner18
 *
 * Wrapper class for internal and external BluetoothAdapter
 * operations from API level 18-20.
 *
 * @constructor                 accepts [BleScanCallback].
 */
class BleScanner18(bleScanCallback: BleScanCallback,
                   val threadPoolExecutor: ThreadPoolExecutor) {

    private val leScanCallback = object : BluetoothAdapter.LeScanCallback {

        override fun onLeScan(device: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?) {
            ThreadPoolExecutorUtils.callAndExec(threadPoolExecutor) {
                // Results missing the device or the raw record are dropped instead of emitted.
                if (device != null && scanRecord != null) {
                    bleScanCallback.onBleScanDataCollected(listOf(BleScanData(device, rssi, scanRecord, null)))
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    fun startScanForBleScanData(): Boolean {
        // Returns false when the device has no default adapter, and otherwise whatever startLeScan
        // reports.
        return BluetoothAdapter.getDefaultAdapter()?.startLeScan(leScanCallback) ?: false
    }

    @Suppress("DEPRECATION")
    fun stopScan(): Unit? {
        // Passes the same callback instance that was given to startLeScan, and yields null when
        // there is no adapter.
        return BluetoothAdapter.getDefaultAdapter()?.let {
            it.stopLeScan(leScanCallback)
        }
    }
}
