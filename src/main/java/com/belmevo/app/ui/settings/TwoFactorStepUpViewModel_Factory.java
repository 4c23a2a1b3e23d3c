/*
 * Builds TwoFactorStepUpViewModel objects for Dagger from two providers, one for SupabaseAuth and
 * one for QuanemexCloudAPI. The static create method wraps the providers in a factory. Each get
 * call pulls a value from both providers and passes them to newInstance, which calls the
 * constructor directly.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TwoFactorStepUpViewModel_Factory implements Factory<TwoFactorStepUpViewModel> {
  private final Provider<SupabaseAuth> authProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private TwoFactorStepUpViewModel_Factory(Provider<SupabaseAuth> authProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    this.authProvider = authProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public TwoFactorStepUpViewModel get() {
    // Both providers are queried on every call, so whether auth and api are shared or fresh
    // depends on how they are bound elsewhere.
    return newInstance(authProvider.get(), apiProvider.get());
  }

  public static TwoFactorStepUpViewModel_Factory create(Provider<SupabaseAuth> authProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    return new TwoFactorStepUpViewModel_Factory(authProvider, apiProvider);
  }

  /**
   * Lets callers that already hold both dependencies build the view-model without going through
   * providers.
   */
  public static TwoFactorStepUpViewModel newInstance(SupabaseAuth auth, QuanemexCloudAPI api) {
    return new TwoFactorStepUpViewModel(auth, api);
  }
}
