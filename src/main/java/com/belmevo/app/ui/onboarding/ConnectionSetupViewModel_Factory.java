/*
 * Builds ConnectionSetupViewModel instances. get() pulls one cloud API and one auth object from
 * the stored providers and passes them, in that order, to newInstance, which calls the
 * constructor. create() is the only public way to build the factory, and newInstance can be called
 * directly when both objects are already at hand.
 */
package com.belmevo.app.ui.onboarding;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectionSetupViewModel_Factory implements Factory<ConnectionSetupViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private ConnectionSetupViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
  }

  @Override
  public ConnectionSetupViewModel get() {
    return newInstance(apiProvider.get(), authProvider.get());
  }

  public static ConnectionSetupViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider) {
    return new ConnectionSetupViewModel_Factory(apiProvider, authProvider);
  }

  public static ConnectionSetupViewModel newInstance(QuanemexCloudAPI api, SupabaseAuth auth) {
    return new ConnectionSetupViewModel(api, auth);
  }
}
