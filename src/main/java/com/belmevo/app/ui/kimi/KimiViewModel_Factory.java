/*
 * Supplies KimiViewModel instances for injection: get asks the store provider for a KimiStore and
 * passes it to newInstance, which builds a new view model on each call.
 */
package com.belmevo.app.ui.kimi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class KimiViewModel_Factory implements Factory<KimiViewModel> {
  private final Provider<KimiStore> storeProvider;

  private KimiViewModel_Factory(Provider<KimiStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public KimiViewModel get() {
    // The store is fetched when get is called, not when the factory is created.
    return newInstance(storeProvider.get());
  }

  public static KimiViewModel_Factory create(Provider<KimiStore> storeProvider) {
    return new KimiViewModel_Factory(storeProvider);
  }

  public static KimiViewModel newInstance(KimiStore store) {
    return new KimiViewModel(store);
  }
}
