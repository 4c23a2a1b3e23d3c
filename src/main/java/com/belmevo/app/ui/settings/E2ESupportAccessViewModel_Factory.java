/*
 * Builds E2ESupportAccessViewModel from a QuanemexCloudAPI and an E2EKeyStore. create stores a
 * provider for each. Each get() call reads both providers and hands the values to newInstance,
 * which calls the constructor, so a new view model results every time.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class E2ESupportAccessViewModel_Factory implements Factory<E2ESupportAccessViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<E2EKeyStore> keyStoreProvider;

  private E2ESupportAccessViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<E2EKeyStore> keyStoreProvider) {
    this.apiProvider = apiProvider;
    this.keyStoreProvider = keyStoreProvider;
  }

  @Override
  public E2ESupportAccessViewModel get() {
    // The API provider is read first and the key-store provider second, matching the constructor's
    // parameter order.
    return newInstance(apiProvider.get(), keyStoreProvider.get());
  }

  public static E2ESupportAccessViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<E2EKeyStore> keyStoreProvider) {
    return new E2ESupportAccessViewModel_Factory(apiProvider, keyStoreProvider);
  }

  public static E2ESupportAccessViewModel newInstance(QuanemexCloudAPI api, E2EKeyStore keyStore) {
    return new E2ESupportAccessViewModel(api, keyStore);
  }
}
