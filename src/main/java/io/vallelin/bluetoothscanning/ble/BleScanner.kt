/*
 * Turns BLE scan callbacks into an RxJava stream. Each subscription builds a callback that
 * forwards scan results and errors to the emitter, picks the API 18–20 or 21+ scanner by platform
 * level, and starts it only when Bluetooth is enabled. Disabled or unsupported Bluetooth ends the
 * stream at once with an error. Disposing the subscription stops whichever scanner was started,
 * using the same level check.
 */
package io.vallelin.bluetoothscanning.ble

import android.content.Context
import io.vallelin.bluetoothscanning.utils.AndroidApiUtils
import io.vallelin.bluetoothscanning.utils.BluetoothUtils
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.disposables.Disposables
import java.util.concurrent.ThreadPoolExecutor

/**
 * BleScanner
 *
 * Wrapper class for all operations involving Bluetooth Low Energy,
 * from collecting OS dependent BLE scan data to dispensing RxJava Bluetooth observables.
 */
open class BleScanner(val context: Context, val threadPoolExecutor: ThreadPoolExecutor) {

    open fun observeBleScanData(): Observable<BleScanData> {

        // Deferring gives each subscriber its own callback and scanner instances, so separate
        // subscriptions do not share scan state.
        return Observable.defer {

            Observable.create(ObservableOnSubscribe { emitter: ObservableEmitter<BleScanData> ->

                val bleScanCallback = object : BleScanCallback {

                    // Results may arrive in batches, and each item is emitted separately, so a
                    // list of three yields three onNext calls.
                    override fun onBleScanDataCollected(bleScanCallbackData: List<BleScanData>) {
                        for (bleScanData in bleScanCallbackData) {
                            emitter.onNext(bleScanData)
                        }
                    }

                    override fun onError() {
                        emitter.onError(Throwable("There was an error..."))
                    }

                    override fun bleNotSupported() {
                        emitter.onError(BleNotSupported())
                    }

                }

                val bleScanner18 = BleScanner18(bleScanCallback, threadPoolExecutor)
                // Stays null unless the level check picks the 21+ branch, and the dispose action
                // handles that with a null-safe call.
                var bleScanner21: BleScanner21? = null

                when {
                    AndroidApiUtils.is18Through20() -> {

                        when {
                            BluetoothUtils.isNotEnabled() -> emitter.onError(BleNotEnabled())
                            else -> bleScanner18.startScanForBleScanData()
                        }

                    }
                    AndroidApiUtils.is21AndAbove() -> {

                        bleScanner21 = BleScanner21(context, bleScanCallback, threadPoolExecutor)

                        when {
                            BluetoothUtils.isNotEnabled() -> emitter.onError(BleNotEnabled())
                            else -> bleScanner21.startScanForBleScanData()
                        }

                    }
                    else -> emitter.onError(BleNotSupported())
                }

                // The disposable stops the scanner tied to this subscriber's callback, which is
                // what ends system callbacks after unsubscribe.
                emitter.setDisposable(Disposables.fromAction {
                    when {
                        AndroidApiUtils.is18Through20() -> bleScanner18.stopScan()
                        AndroidApiUtils.is21AndAbove() -> bleScanner21?.stopScan()
                        else -> emitter.onError(BleNotSupported())
                    }
                })
            })
        }
    }
}
