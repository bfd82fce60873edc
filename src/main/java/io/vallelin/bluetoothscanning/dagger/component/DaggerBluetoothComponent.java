/*
 * Builds the object graph that fills a BluetoothService. The builder must be given an AppModule,
 * and build rejects a missing one. The constructor then runs initialize once, which chains the
 * providers so that each scanner provider, made from the module, feeds the provider of its
 * repository. inject later fetches both repositories and writes them into the service through the
 * members injector's static setters.
 */
package io.vallelin.bluetoothscanning.dagger.component;

import dagger.a.e;

import io.vallelin.bluetoothscanning.BluetoothService;
import io.vallelin.bluetoothscanning.BluetoothService_MembersInjector;
import io.vallelin.bluetoothscanning.ble.BleScanner;
import io.vallelin.bluetoothscanning.classic.BtClassicScanner;
import io.vallelin.bluetoothscanning.dagger.module.AppModule;
import io.vallelin.bluetoothscanning.dagger.module.AppModule_ProvideBleScannerFactory;
import io.vallelin.bluetoothscanning.dagger.module.AppModule_ProvideBtClassicScannerFactory;
import io.vallelin.bluetoothscanning.scanning.BleRepository;
import io.vallelin.bluetoothscanning.scanning.BleRepository_Factory;
import io.vallelin.bluetoothscanning.scanning.BtClassicRepository;
import io.vallelin.bluetoothscanning.scanning.BtClassicRepository_Factory;

import javax.a.a_2;

public final class DaggerBluetoothComponent implements BluetoothComponent {
    private a_2<BtClassicScanner> provideBtClassicScannerProvider;

    private a_2<BleScanner> provideBleScannerProvider;

    private a_2<BleRepository> bleRepositoryProvider;
    private a_2<BtClassicRepository> btClassicRepositoryProvider;

    private DaggerBluetoothComponent(Builder builder) {

        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Order matters here: each repository provider is created from the scanner provider field
     * assigned just above it. Swapping the pairs would hand a still-null field to the repository
     * factory.
     */
    private void initialize(final Builder builder) {
        this.provideBtClassicScannerProvider =
                dagger.a.a_2.a(AppModule_ProvideBtClassicScannerFactory.create(builder.appModule));
        this.btClassicRepositoryProvider =
                dagger.a.a_2.a(BtClassicRepository_Factory.create(provideBtClassicScannerProvider));
        this.provideBleScannerProvider =
                dagger.a.a_2.a(AppModule_ProvideBleScannerFactory.create(builder.appModule));
        this.bleRepositoryProvider =
                dagger.a.a_2.a(BleRepository_Factory.create(provideBleScannerProvider));
    }

    @Override
    public void inject(BluetoothService bluetoothService) {
        injectBluetoothService(bluetoothService);
    }

    /**
     * Performs the same two assignments as the injector's injectMembers, but uses this component's
     * providers, and returns the very instance it was passed.
     */
    private BluetoothService injectBluetoothService(BluetoothService instance) {
        BluetoothService_MembersInjector.injectBtClassicRepository(
                instance, btClassicRepositoryProvider.get());
        BluetoothService_MembersInjector.injectBleRepository(instance, bleRepositoryProvider.get());
        return instance;
    }

    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }

        public BluetoothComponent build() {
            // Every scanner factory in initialize reads builder.appModule, so a missing module is
            // rejected here, before any provider is created.
            if (appModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerBluetoothComponent(this);
        }

        public Builder appModule(AppModule appModule) {
            this.appModule = e.a(appModule);
            return this;
        }
    }
}
