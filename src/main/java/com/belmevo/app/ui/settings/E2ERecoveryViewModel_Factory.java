/*
 * Builds E2ERecoveryViewModel from an E2EKeyStore and an E2EAccountCoordinator. create stores a
 * provider for each. Every get() call reads both providers and passes the values to newInstance,
 * which invokes the constructor, so each call creates a fresh view model.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.crypto.E2EAccountCoordinator;
import com.belmevo.app.data.crypto.E2EKeyStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class E2ERecoveryViewModel_Factory implements Factory<E2ERecoveryViewModel> {
  private final Provider<E2EKeyStore> keyStoreProvider;

  private final Provider<E2EAccountCoordinator> coordinatorProvider;

  private E2ERecoveryViewModel_Factory(Provider<E2EKeyStore> keyStoreProvider,
      Provider<E2EAccountCoordinator> coordinatorProvider) {
    this.keyStoreProvider = keyStoreProvider;
    this.coordinatorProvider = coordinatorProvider;
  }

  @Override
  public E2ERecoveryViewModel get() {
    // The key-store provider is read before the coordinator provider, matching the constructor's
    // parameter order.
    return newInstance(keyStoreProvider.get(), coordinatorProvider.get());
  }

  public static E2ERecoveryViewModel_Factory create(Provider<E2EKeyStore> keyStoreProvider,
      Provider<E2EAccountCoordinator> coordinatorProvider) {
    return new E2ERecoveryViewModel_Factory(keyStoreProvider, coordinatorProvider);
  }

  public static E2ERecoveryViewModel newInstance(E2EKeyStore keyStore,
      E2EAccountCoordinator coordinator) {
    return new E2ERecoveryViewModel(keyStore, coordinator);
  }
}
