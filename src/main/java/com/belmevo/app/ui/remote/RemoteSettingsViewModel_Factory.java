/*
 * Builds RemoteSettingsViewModel from the QuanemexCloudAPI client, the cover repository, the
 * account store and a Context. The create method stores the four providers, and get resolves them
 * and passes the results to newInstance. Unlike the session view model factory, here the Context
 * comes last, so the order in get and newInstance has to follow this constructor exactly.
 */
package com.belmevo.app.ui.remote;

import android.content.Context;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteSettingsViewModel_Factory implements Factory<RemoteSettingsViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<RemoteHostCoverRepository> coversProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<Context> contextProvider;

  private RemoteSettingsViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<RemoteHostCoverRepository> coversProvider,
      Provider<AccountSubscriptionStore> accountsProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.coversProvider = coversProvider;
    this.accountsProvider = accountsProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Each call asks all four providers again, starting with the API client and ending with the
   * context, and returns a new view model.
   */
  @Override
  public RemoteSettingsViewModel get() {
    return newInstance(apiProvider.get(), coversProvider.get(), accountsProvider.get(), contextProvider.get());
  }

  public static RemoteSettingsViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<RemoteHostCoverRepository> coversProvider,
      Provider<AccountSubscriptionStore> accountsProvider, Provider<Context> contextProvider) {
    return new RemoteSettingsViewModel_Factory(apiProvider, coversProvider, accountsProvider, contextProvider);
  }

  /**
   * Constructs the view model directly from already resolved dependencies, bypassing the
   * providers.
   */
  public static RemoteSettingsViewModel newInstance(QuanemexCloudAPI api,
      RemoteHostCoverRepository covers, AccountSubscriptionStore accounts, Context context) {
    return new RemoteSettingsViewModel(api, covers, accounts, context);
  }
}
