/*
 * Builds a BtClassicRepository around a BtClassicScanner. get() and provideInstance pull a scanner
 * from the provider and construct a fresh repository on each call. newBtClassicRepository does the
 * same with a scanner the caller already has.
 */
package io.vallelin.bluetoothscanning.scanning;

import dagger.a.b_2;

import io.vallelin.bluetoothscanning.classic.BtClassicScanner;

import javax.a.a_2;

public final class BtClassicRepository_Factory implements b_2<BtClassicRepository> {
  private final a_2<BtClassicScanner> btClassicScannerProvider;

  public BtClassicRepository_Factory(a_2<BtClassicScanner> btClassicScannerProvider) {
    this.btClassicScannerProvider = btClassicScannerProvider;
  }

  @Override
  public BtClassicRepository get() {
    return provideInstance(btClassicScannerProvider);
  }

  /**
   * Calls get() on the provider exactly once for each repository created. Whether scanners are
   * shared between repositories depends on the provider passed to create.
   */
  public static BtClassicRepository provideInstance(a_2<BtClassicScanner> btClassicScannerProvider) {
    return new BtClassicRepository(btClassicScannerProvider.get());
  }

  public static BtClassicRepository_Factory create(a_2<BtClassicScanner> btClassicScannerProvider) {
    return new BtClassicRepository_Factory(btClassicScannerProvider);
  }

  public static BtClassicRepository newBtClassicRepository(BtClassicScanner btClassicScanner) {
    return new BtClassicRepository(btClassicScanner);
  }
}
