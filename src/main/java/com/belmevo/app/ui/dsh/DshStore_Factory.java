/*
 * Builds DshStore objects from six providers, one for each constructor argument. On each get()
 * call it reads every provider and passes the values to newInstance, which calls the DshStore
 * constructor in the same order. The constructor is private, so create() is the entry point. The
 * only state is the six provider references, which are fixed at construction.
 */
package com.belmevo.app.ui.dsh;

import android.content.Context;

import com.belmevo.app.data.crypto.E2EPendingSendStore;
import com.belmevo.app.data.local.AgentWorkDeviceStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ui.cc.AgentDisplayMode;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DshStore_Factory implements Factory<DshStore> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<E2EPendingSendStore> pendingProvider;

  private final Provider<AgentWorkDeviceStore> devicesProvider;

  private final Provider<AgentDisplayMode> displayProvider;

  private final Provider<Context> contextProvider;

  private DshStore_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<E2EPendingSendStore> pendingProvider, Provider<AgentWorkDeviceStore> devicesProvider,
      Provider<AgentDisplayMode> displayProvider, Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.pendingProvider = pendingProvider;
    this.devicesProvider = devicesProvider;
    this.displayProvider = displayProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public DshStore get() {
    // Providers are read in declaration order on every call, and the result is never cached. A
    // DshStore is shared across callers only if its own binding is scoped; otherwise each
    // DshViewModel_Factory.get() call would receive a fresh store.
    return newInstance(apiProvider.get(), accountsProvider.get(), pendingProvider.get(), devicesProvider.get(), displayProvider.get(), contextProvider.get());
  }

  public static DshStore_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<E2EPendingSendStore> pendingProvider, Provider<AgentWorkDeviceStore> devicesProvider,
      Provider<AgentDisplayMode> displayProvider, Provider<Context> contextProvider) {
    return new DshStore_Factory(apiProvider, accountsProvider, pendingProvider, devicesProvider, displayProvider, contextProvider);
  }

  /**
   * The parameter order here must match the DshStore constructor, because get() depends on it.
   */
  public static DshStore newInstance(QuanemexCloudAPI api, AccountSubscriptionStore accounts,
      E2EPendingSendStore pending, AgentWorkDeviceStore devices, AgentDisplayMode display,
      Context context) {
    return new DshStore(api, accounts, pending, devices, display, context);
  }
}
