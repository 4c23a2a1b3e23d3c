/*
 * Builds ConnectedAppsStore objects for Dagger from four providers: API client, auth, account
 * subscription store and an Android Context. The providers are held from create until get. Each
 * get call takes one value from each provider and passes them to the constructor in that order. No
 * store is cached here, so whether callers share one store depends on how the provider for this
 * factory is scoped.
 */
package com.belmevo.app.ui.connectedapps;

import android.content.Context;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectedAppsStore_Factory implements Factory<ConnectedAppsStore> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<Context> contextProvider;

  private ConnectedAppsStore_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AccountSubscriptionStore> accountsProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.accountsProvider = accountsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ConnectedAppsStore get() {
    // Each of the four providers is called on every get, in the same order as the newInstance
    // arguments.
    return newInstance(apiProvider.get(), authProvider.get(), accountsProvider.get(), contextProvider.get());
  }

  public static ConnectedAppsStore_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AccountSubscriptionStore> accountsProvider,
      Provider<Context> contextProvider) {
    // The constructor is private, so factories come only from here. The providers are stored
    // uncalled.
    return new ConnectedAppsStore_Factory(apiProvider, authProvider, accountsProvider, contextProvider);
  }

  public static ConnectedAppsStore newInstance(QuanemexCloudAPI api, SupabaseAuth auth,
      AccountSubscriptionStore accounts, Context context) {
    // Builds the store directly from dependencies that are already resolved, and get delegates to
    // it.
    return new ConnectedAppsStore(api, auth, accounts, context);
  }
}
