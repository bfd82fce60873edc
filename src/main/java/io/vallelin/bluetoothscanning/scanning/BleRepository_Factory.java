/*
 * Builds a BleRepository around a BleScanner. get() pulls a scanner from the held provider each
 * time and wraps it in a new repository, so repeated calls return distinct repository objects.
 * newBleRepository skips the provider for callers that already have a scanner.
 */
package io.vallelin.bluetoothscanning.scanning;

import dagger.a.b_2;

import io.vallelin.bluetoothscanning.ble.BleScanner;

import javax.a.a_2;

public final class BleRepository_Factory implements b_2<BleRepository> {
  private final a_2<BleScanner> bleScannerProvider;

  public BleRepository_Factory(a_2<BleScanner> bleScannerProvider) {
    this.bleScannerProvider = bleScannerProvider;
  }

  @Override
  public BleRepository get() {
    return provideInstance(bleScannerProvider);
  }

  public static BleRepository provideInstance(a_2<BleScanner> bleScannerProvider) {
    return new BleRepository(bleScannerProvider.get());
  }

  public static BleRepository_Factory create(a_2<BleScanner> bleScannerProvider) {
    return new BleRepository_Factory(bleScannerProvider);
  }

  public static BleRepository newBleRepository(BleScanner bleScanner) {
    return new BleRepository(bleScanner);
  }
}
