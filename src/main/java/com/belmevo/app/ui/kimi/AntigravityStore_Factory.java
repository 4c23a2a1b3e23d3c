/*
 * Builds AntigravityStore objects for dependency injection from six providers, asking each for its
 * value only when a store is needed. create wraps the providers once; get pulls one value from
 * every provider and passes them to newInstance, which calls the AntigravityStore constructor
 * directly.
 */
package com.belmevo.app.ui.kimi;

import android.content.Context;

import com.belmevo.app.data.crypto.E2EPendingSendStore;
import com.belmevo.app.data.local.AgentWorkDeviceStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ui.cc.AgentDisplayMode;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AntigravityStore_Factory implements Factory<AntigravityStore> {
  /**
   * Providers are kept instead of their values, so nothing is resolved when the factory is built;
   * resolution waits until get runs.
   */
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<E2EPendingSendStore> pendingProvider;

  private final Provider<AgentWorkDeviceStore> devicesProvider;

  private final Provider<AgentDisplayMode> displayProvider;

  private final Provider<Context> contextProvider;

  /**
   * Private, so callers go through create; the six providers are stored unchanged, with no null
   * check.
   */
  private AntigravityStore_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<E2EPendingSendStore> pendingProvider,
      Provider<AgentWorkDeviceStore> devicesProvider, Provider<AgentDisplayMode> displayProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.pendingProvider = pendingProvider;
    this.devicesProvider = devicesProvider;
    this.displayProvider = displayProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AntigravityStore get() {
    // Each call runs the constructor again, so two calls give two separate stores, whatever the
    // providers return.
    return newInstance(apiProvider.get(), accountsProvider.get(), pendingProvider.get(), devicesProvider.get(), displayProvider.get(), contextProvider.get());
  }

  public static AntigravityStore_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<E2EPendingSendStore> pendingProvider,
      Provider<AgentWorkDeviceStore> devicesProvider, Provider<AgentDisplayMode> displayProvider,
      Provider<Context> contextProvider) {
    return new AntigravityStore_Factory(apiProvider, accountsProvider, pendingProvider, devicesProvider, displayProvider, contextProvider);
  }

  /**
   * Takes ready values instead of providers, so code that already holds all six dependencies can
   * build a store without a factory.
   */
  public static AntigravityStore newInstance(QuanemexCloudAPI api,
      AccountSubscriptionStore accounts, E2EPendingSendStore pending,
      AgentWorkDeviceStore devices, AgentDisplayMode display, Context context) {
    return new AntigravityStore(api, accounts, pending, devices, display, context);
  }
}
