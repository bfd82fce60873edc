/*
 * Fills the two repository fields of a BluetoothService. The providers are held from construction,
 * and injectMembers fetches one repository from each and assigns them, classic before BLE. The
 * static setters write a field directly with whatever value they are given, so a caller that
 * already has the repositories can fill a service without creating this class.
 */
package io.vallelin.bluetoothscanning;

import dagger.a_2;

import io.vallelin.bluetoothscanning.scanning.BleRepository;
import io.vallelin.bluetoothscanning.scanning.BtClassicRepository;

public final class BluetoothService_MembersInjector implements a_2<BluetoothService> {
    private final javax.a.a_2<BtClassicRepository> btClassicRepositoryProvider;
    private final javax.a.a_2<BleRepository> bleRepositoryProvider;

    public BluetoothService_MembersInjector(javax.a.a_2<BtClassicRepository> btClassicRepositoryProvider, javax.a.a_2<BleRepository> bleRepositoryProvider) {
        this.btClassicRepositoryProvider = btClassicRepositoryProvider;
        this.bleRepositoryProvider = bleRepositoryProvider;
    }

    public static dagger.a_2<BluetoothService> create(javax.a.a_2<BtClassicRepository> btClassicRepositoryProvider, javax.a.a_2<BleRepository> bleRepositoryProvider) {
        return new BluetoothService_MembersInjector(btClassicRepositoryProvider, bleRepositoryProvider);
    }

    /**
     * Calls get() on each provider on every call and keeps no value between calls, so each service
     * instance gets whatever the providers return at that moment.
     */
    public void injectMembers(BluetoothService instance) {
        injectBtClassicRepository(instance, this.btClassicRepositoryProvider.get());
        injectBleRepository(instance, this.bleRepositoryProvider.get());
    }

    public static void injectBtClassicRepository(BluetoothService instance, BtClassicRepository btClassicRepository) {
        instance.btClassicRepository = btClassicRepository;
    }

    public static void injectBleRepository(BluetoothService instance, BleRepository bleRepository) {
        instance.bleRepository = bleRepository;
    }
}
