/*
 * Supplies AntigravityViewModel instances for injection: get asks the store provider for an
 * AntigravityStore and passes it to newInstance, which builds a new view model on each call.
 */
package com.belmevo.app.ui.kimi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AntigravityViewModel_Factory implements Factory<AntigravityViewModel> {
  private final Provider<AntigravityStore> storeProvider;

  private AntigravityViewModel_Factory(Provider<AntigravityStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public AntigravityViewModel get() {
    // The store is fetched when get is called, not when the factory is created.
    return newInstance(storeProvider.get());
  }

  public static AntigravityViewModel_Factory create(Provider<AntigravityStore> storeProvider) {
    return new AntigravityViewModel_Factory(storeProvider);
  }

  public static AntigravityViewModel newInstance(AntigravityStore store) {
    return new AntigravityViewModel(store);
  }
}
