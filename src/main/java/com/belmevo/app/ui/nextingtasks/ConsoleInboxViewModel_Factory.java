/*
 * Supplies ConsoleInboxViewModel instances to Dagger. The factory keeps three providers. Each
 * get() pulls a cloud API, an auth object and a device store from them and passes them, in that
 * order, to newInstance, which calls the constructor. The constructor is private, so a factory can
 * only be obtained through create().
 */
package com.belmevo.app.ui.nextingtasks;

import com.belmevo.app.data.local.AgentWorkDeviceStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConsoleInboxViewModel_Factory implements Factory<ConsoleInboxViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<AgentWorkDeviceStore> devicesProvider;

  private ConsoleInboxViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AgentWorkDeviceStore> devicesProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.devicesProvider = devicesProvider;
  }

  @Override
  public ConsoleInboxViewModel get() {
    // Every call queries all three providers again. Whether the view model shares these objects
    // with others therefore depends on how the providers are scoped, not on this factory.
    return newInstance(apiProvider.get(), authProvider.get(), devicesProvider.get());
  }

  public static ConsoleInboxViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AgentWorkDeviceStore> devicesProvider) {
    return new ConsoleInboxViewModel_Factory(apiProvider, authProvider, devicesProvider);
  }

  public static ConsoleInboxViewModel newInstance(QuanemexCloudAPI api, SupabaseAuth auth,
      AgentWorkDeviceStore devices) {
    return new ConsoleInboxViewModel(api, auth, devices);
  }
}
