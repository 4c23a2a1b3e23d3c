/*
 * Creates DshViewModel objects from one DshStore provider. get() fetches a store and builds the
 * view model through newInstance, and create() wraps the provider in a new factory.
 */
package com.belmevo.app.ui.dsh;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DshViewModel_Factory implements Factory<DshViewModel> {
  private final Provider<DshStore> storeProvider;

  private DshViewModel_Factory(Provider<DshStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public DshViewModel get() {
    // Whether two view models share one DshStore depends on that provider's scope, because no
    // instance is kept here.
    return newInstance(storeProvider.get());
  }

  public static DshViewModel_Factory create(Provider<DshStore> storeProvider) {
    return new DshViewModel_Factory(storeProvider);
  }

  public static DshViewModel newInstance(DshStore store) {
    return new DshViewModel(store);
  }
}
