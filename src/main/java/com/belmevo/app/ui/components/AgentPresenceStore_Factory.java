/*
 * Builds AgentPresenceStore objects from four Providers: the cloud API, Supabase auth, the network
 * monitor and a Context. create stores the Providers. Each get call resolves them in that order
 * and passes the values to newInstance, which calls the constructor. No result is cached here, so
 * each get call produces a new store unless the graph scopes this binding.
 */
package com.belmevo.app.ui.components;

import android.content.Context;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.util.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentPresenceStore_Factory implements Factory<AgentPresenceStore> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<NetworkMonitor> networkProvider;

  private final Provider<Context> contextProvider;

  private AgentPresenceStore_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<NetworkMonitor> networkProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.networkProvider = networkProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AgentPresenceStore get() {
    // Values are passed by position, so this order must match newInstance and the
    // AgentPresenceStore constructor, which takes Context last.
    return newInstance(apiProvider.get(), authProvider.get(), networkProvider.get(), contextProvider.get());
  }

  public static AgentPresenceStore_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<NetworkMonitor> networkProvider,
      Provider<Context> contextProvider) {
    return new AgentPresenceStore_Factory(apiProvider, authProvider, networkProvider, contextProvider);
  }

  public static AgentPresenceStore newInstance(QuanemexCloudAPI api, SupabaseAuth auth,
      NetworkMonitor network, Context context) {
    return new AgentPresenceStore(api, auth, network, context);
  }
}
