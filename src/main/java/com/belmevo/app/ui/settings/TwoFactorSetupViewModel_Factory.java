/*
 * Builds TwoFactorSetupViewModel from providers for SupabaseAuth and QuanemexCloudAPI; create
 * stores them, and get resolves both and passes them to newInstance, which calls the constructor.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TwoFactorSetupViewModel_Factory implements Factory<TwoFactorSetupViewModel> {
  private final Provider<SupabaseAuth> authProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private TwoFactorSetupViewModel_Factory(Provider<SupabaseAuth> authProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    this.authProvider = authProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public TwoFactorSetupViewModel get() {
    // auth is resolved before api; each call yields a new view model, and a provider that throws
    // stops construction before the constructor runs.
    return newInstance(authProvider.get(), apiProvider.get());
  }

  public static TwoFactorSetupViewModel_Factory create(Provider<SupabaseAuth> authProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    return new TwoFactorSetupViewModel_Factory(authProvider, apiProvider);
  }

  public static TwoFactorSetupViewModel newInstance(SupabaseAuth auth, QuanemexCloudAPI api) {
    return new TwoFactorSetupViewModel(auth, api);
  }
}
