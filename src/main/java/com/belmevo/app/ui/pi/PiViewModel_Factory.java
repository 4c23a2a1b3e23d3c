/*
 * Creates PiViewModel instances for Dagger by taking a PiStore from the held provider on each get
 * and passing it to newInstance, which calls the PiViewModel constructor.
 */
package com.belmevo.app.ui.pi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PiViewModel_Factory implements Factory<PiViewModel> {
  private final Provider<PiStore> storeProvider;

  private PiViewModel_Factory(Provider<PiStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public PiViewModel get() {
    return newInstance(storeProvider.get());
  }

  public static PiViewModel_Factory create(Provider<PiStore> storeProvider) {
    return new PiViewModel_Factory(storeProvider);
  }

  public static PiViewModel newInstance(PiStore store) {
    return new PiViewModel(store);
  }
}
