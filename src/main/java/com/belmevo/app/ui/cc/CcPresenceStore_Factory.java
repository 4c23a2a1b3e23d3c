/*
 * Supplies CcPresenceStore objects to Dagger. create wraps four providers, and get draws one value
 * from each (api, auth, display, network) and hands them to newInstance, which calls the store's
 * constructor. Nothing is cached here, so every get call asks all four providers again. Whether
 * callers end up sharing one store depends on the scope of the binding that uses this factory, not
 * on this class.
 */
package com.belmevo.app.ui.cc;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.util.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CcPresenceStore_Factory implements Factory<CcPresenceStore> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<AgentDisplayMode> displayProvider;

  private final Provider<NetworkMonitor> networkProvider;

  /**
   * The constructor is private, so instances come only from create, which keeps the four providers
   * fixed for the factory's lifetime.
   */
  private CcPresenceStore_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AgentDisplayMode> displayProvider,
      Provider<NetworkMonitor> networkProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.displayProvider = displayProvider;
    this.networkProvider = networkProvider;
  }

  @Override
  public CcPresenceStore get() {
    // Provider values are fetched in constructor-parameter order on every call. A provider that
    // throws aborts the build before any store exists.
    return newInstance(apiProvider.get(), authProvider.get(), displayProvider.get(), networkProvider.get());
  }

  public static CcPresenceStore_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AgentDisplayMode> displayProvider,
      Provider<NetworkMonitor> networkProvider) {
    return new CcPresenceStore_Factory(apiProvider, authProvider, displayProvider, networkProvider);
  }

  /**
   * This lets code that already holds the four dependencies build a store directly, bypassing the
   * providers. Arguments pass through unchecked, so a null here reaches the CcPresenceStore
   * constructor as is.
   */
  public static CcPresenceStore newInstance(QuanemexCloudAPI api, SupabaseAuth auth,
      AgentDisplayMode display, NetworkMonitor network) {
    return new CcPresenceStore(api, auth, display, network);
  }
}
