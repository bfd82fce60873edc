/*
 * Runs the API 21+ LE scanner and converts its ScanResult objects into BleScanData carrying the
 * device, RSSI, raw record bytes and a Gson JSON form of the record. Single results and batches
 * both go through convertToBleScanData and reach the shared callback as a list, handed to
 * ThreadPoolExecutorUtils with the given executor. Start and stop each look up the system
 * BluetoothManager afresh and share the one scanCallback, which is how the system knows which scan
 * to stop.
 */
package io.vallelin.bluetoothscanning.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.google.gson.Gson
import io.vallelin.bluetoothscanning.utils.ThreadPoolExecutorUtils
import io.vallelin.bluetoothscanning.utils.toJsonObjectOrNull
import java.util.concurrent.ThreadPoolExecutor

/**
 * BleScanner21
 *
 * Wrapper class for internal and external BluetoothAdapter
 * operations from API level 21+.
 *
 * @constructor                 accepts [BleScanCallback].
 */
class BleScanner21(private val context: Context,
                   bleScanCallback: BleScanCallback,
                   threadPoolExecutor: ThreadPoolExecutor,
                   val gson: Gson = Gson()) {

    val scanCallback = object : ScanCallback() {

        // The platform error code is not forwarded, because onError takes no argument.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            ThreadPoolExecutorUtils.callAndExec(threadPoolExecutor) { bleScanCallback.onError() }
        }

        override fun onScanResult(callbackType: Int, scanResult: android.bluetooth.le.ScanResult?) {
            super.onScanResult(callbackType, scanResult)
            ThreadPoolExecutorUtils.callAndExec(threadPoolExecutor) {
                // A single result is wrapped in a one-element list so it goes through the same
                // conversion as batches.
                if (scanResult != null) bleScanCallback.onBleScanDataCollected(convertToBleScanData(listOf(scanResult)))
            }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            super.onBatchScanResults(results)
            ThreadPoolExecutorUtils.callAndExec(threadPoolExecutor) {
                if (results != null)
                    bleScanCallback.onBleScanDataCollected(convertToBleScanData(results))

            }
        }

    }

    @SuppressLint("MissingPermission")
    fun startScanForBleScanData() : BleScanner21 {
        // A missing manager, adapter or LE scanner, as when Bluetooth is off, makes the start do
        // nothing without any error. The method returns this for chaining.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothManager?.let {
            val bluetoothAdapter = it.adapter
            bluetoothAdapter?.let { ba -> ba.bluetoothLeScanner?.startScan(scanCallback) }
        }
        return this
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        bluetoothManager?.let {
            val bluetoothAdapter = it.adapter
            bluetoothAdapter?.let { ba -> ba.bluetoothLeScanner?.stopScan(scanCallback) }
        }
    }

    /**
     * Keeps input order and maps each ScanResult one to one; a null list gives an empty list
     * rather than an error.
     */
    fun convertToBleScanData(scanResults: List<ScanResult>?): List<BleScanData> {

        if (scanResults == null) {
            return emptyList()
        }

        val bleScanDataList = mutableListOf<BleScanData>()

        for (scanResult in scanResults) {

            val device = scanResult.device
            val rssi = scanResult.rssi

            // If the scan record can't be converted into a JsonObject,
            // then it is NULL.
            val scanRecordJsonObject = scanResult.scanRecord.toJsonObjectOrNull(gson)
            val scanRecordByteArray = scanResult.scanRecord.bytes

            bleScanDataList.add(BleScanData(device, rssi, scanRecordByteArray, scanRecordJsonObject))
        }

        return bleScanDataList
    }
}
