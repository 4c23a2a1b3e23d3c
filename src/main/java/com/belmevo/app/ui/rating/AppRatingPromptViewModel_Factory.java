/*
 * Creates AppRatingPromptViewModel instances for Dagger from a PreferencesManager and a cloud API
 * client, each held as a provider; get resolves both and passes them to newInstance, which calls
 * the constructor.
 */
package com.belmevo.app.ui.rating;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppRatingPromptViewModel_Factory implements Factory<AppRatingPromptViewModel> {
  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private AppRatingPromptViewModel_Factory(Provider<PreferencesManager> prefsProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public AppRatingPromptViewModel get() {
    // Both providers are asked on every call, preferences first to match the constructor's
    // parameter order, so each call returns a new view model.
    return newInstance(prefsProvider.get(), apiProvider.get());
  }

  public static AppRatingPromptViewModel_Factory create(
      Provider<PreferencesManager> prefsProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    return new AppRatingPromptViewModel_Factory(prefsProvider, apiProvider);
  }

  public static AppRatingPromptViewModel newInstance(PreferencesManager prefs, QuanemexCloudAPI api) {
    return new AppRatingPromptViewModel(prefs, api);
  }
}
