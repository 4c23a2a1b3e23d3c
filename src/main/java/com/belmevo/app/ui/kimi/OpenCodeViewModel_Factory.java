/*
 * Supplies OpenCodeViewModel instances for injection: get asks the store provider for an
 * OpenCodeStore and passes it to newInstance, which builds a new view model on each call.
 */
package com.belmevo.app.ui.kimi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OpenCodeViewModel_Factory implements Factory<OpenCodeViewModel> {
  private final Provider<OpenCodeStore> storeProvider;

  private OpenCodeViewModel_Factory(Provider<OpenCodeStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public OpenCodeViewModel get() {
    // The store is fetched when get is called, not when the factory is created.
    return newInstance(storeProvider.get());
  }

  public static OpenCodeViewModel_Factory create(Provider<OpenCodeStore> storeProvider) {
    return new OpenCodeViewModel_Factory(storeProvider);
  }

  public static OpenCodeViewModel newInstance(OpenCodeStore store) {
    return new OpenCodeViewModel(store);
  }
}
