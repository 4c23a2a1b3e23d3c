/*
 * Builds SecurityEventViewModel instances for injection. create() stores providers for the cloud
 * API and the preferences manager. Each get() fetches both and hands them to newInstance, which
 * calls the constructor. Nothing is cached, so every get() yields a new view model.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SecurityEventViewModel_Factory implements Factory<SecurityEventViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private SecurityEventViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<PreferencesManager> prefsProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public SecurityEventViewModel get() {
    // Both providers are queried on each call, the API first, matching the constructor's parameter
    // order.
    return newInstance(apiProvider.get(), prefsProvider.get());
  }

  public static SecurityEventViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<PreferencesManager> prefsProvider) {
    return new SecurityEventViewModel_Factory(apiProvider, prefsProvider);
  }

  public static SecurityEventViewModel newInstance(QuanemexCloudAPI api, PreferencesManager prefs) {
    return new SecurityEventViewModel(api, prefs);
  }
}
