/*
 * Builds E2ESafetyNumberViewModel from three dependencies: a QuanemexCloudAPI, an E2EKeyStore and
 * a PreferencesManager. create stores one provider for each. Each get() reads all three providers
 * and calls newInstance, which passes the values to the constructor in the same order, so every
 * call returns a new view model.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class E2ESafetyNumberViewModel_Factory implements Factory<E2ESafetyNumberViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<E2EKeyStore> keyStoreProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private E2ESafetyNumberViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<E2EKeyStore> keyStoreProvider, Provider<PreferencesManager> prefsProvider) {
    this.apiProvider = apiProvider;
    this.keyStoreProvider = keyStoreProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public E2ESafetyNumberViewModel get() {
    // The dependencies are fetched only at build time, never in create. A change in the
    // constructor's parameter order must be mirrored here and in newInstance.
    return newInstance(apiProvider.get(), keyStoreProvider.get(), prefsProvider.get());
  }

  public static E2ESafetyNumberViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<E2EKeyStore> keyStoreProvider, Provider<PreferencesManager> prefsProvider) {
    return new E2ESafetyNumberViewModel_Factory(apiProvider, keyStoreProvider, prefsProvider);
  }

  public static E2ESafetyNumberViewModel newInstance(QuanemexCloudAPI api, E2EKeyStore keyStore,
      PreferencesManager prefs) {
    return new E2ESafetyNumberViewModel(api, keyStore, prefs);
  }
}
