/*
 * Constructs PiStore objects for Dagger from six dependencies: the cloud API client,
 * AccountSubscriptionStore, E2EPendingSendStore, AgentWorkDeviceStore, AgentDisplayMode and an
 * Android Context. Each dependency arrives as a provider held in a final field. get resolves all
 * six and passes them to newInstance, which calls the PiStore constructor. The constructor is
 * private, so create is the public way to build the factory.
 */
package com.belmevo.app.ui.pi;

import android.content.Context;

import com.belmevo.app.data.crypto.E2EPendingSendStore;
import com.belmevo.app.data.local.AgentWorkDeviceStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ui.cc.AgentDisplayMode;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PiStore_Factory implements Factory<PiStore> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<E2EPendingSendStore> pendingProvider;

  private final Provider<AgentWorkDeviceStore> devicesProvider;

  private final Provider<AgentDisplayMode> displayProvider;

  private final Provider<Context> contextProvider;

  private PiStore_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<E2EPendingSendStore> pendingProvider,
      Provider<AgentWorkDeviceStore> devicesProvider,
      Provider<AgentDisplayMode> displayProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.pendingProvider = pendingProvider;
    this.devicesProvider = devicesProvider;
    this.displayProvider = displayProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public PiStore get() {
    // Providers are resolved in constructor-parameter order, and every call resolves them again,
    // so each get builds a fresh PiStore; whether its dependencies are shared depends on their own
    // bindings.
    return newInstance(apiProvider.get(), accountsProvider.get(), pendingProvider.get(), devicesProvider.get(), displayProvider.get(), contextProvider.get());
  }

  /**
   * The six providers must come in the same order as PiStore's constructor parameters; all six
   * have distinct types, so putting them in the wrong order fails to compile.
   */
  public static PiStore_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<E2EPendingSendStore> pendingProvider,
      Provider<AgentWorkDeviceStore> devicesProvider,
      Provider<AgentDisplayMode> displayProvider,
      Provider<Context> contextProvider) {
    return new PiStore_Factory(apiProvider, accountsProvider, pendingProvider, devicesProvider, displayProvider, contextProvider);
  }

  public static PiStore newInstance(QuanemexCloudAPI api, AccountSubscriptionStore accounts,
      E2EPendingSendStore pending, AgentWorkDeviceStore devices, AgentDisplayMode display,
      Context context) {
    return new PiStore(api, accounts, pending, devices, display, context);
  }
}
