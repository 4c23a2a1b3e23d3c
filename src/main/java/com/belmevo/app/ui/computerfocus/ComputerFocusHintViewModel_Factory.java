/*
 * Builds ComputerFocusHintViewModel objects for Dagger from four providers: API client, account
 * subscription store, work device store and push visibility reporter. The providers are kept from
 * create until get. Each get call takes one fresh value from every provider and passes them to the
 * constructor in that order. The factory keeps no built view model, so scoping is left entirely to
 * the providers.
 */
package com.belmevo.app.ui.computerfocus;

import com.belmevo.app.data.local.AgentWorkDeviceStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.service.PushVisibilityReporter;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ComputerFocusHintViewModel_Factory implements Factory<ComputerFocusHintViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<AgentWorkDeviceStore> workDevicesProvider;

  private final Provider<PushVisibilityReporter> visibilityProvider;

  private ComputerFocusHintViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AgentWorkDeviceStore> workDevicesProvider,
      Provider<PushVisibilityReporter> visibilityProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.workDevicesProvider = workDevicesProvider;
    this.visibilityProvider = visibilityProvider;
  }

  @Override
  public ComputerFocusHintViewModel get() {
    // Every provider is called on each get, in the same order as newInstance's parameters.
    return newInstance(apiProvider.get(), accountsProvider.get(), workDevicesProvider.get(), visibilityProvider.get());
  }

  /**
   * This is the only public way to build the factory, because the constructor is private. No
   * provider is called here.
   */
  public static ComputerFocusHintViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AgentWorkDeviceStore> workDevicesProvider,
      Provider<PushVisibilityReporter> visibilityProvider) {
    return new ComputerFocusHintViewModel_Factory(apiProvider, accountsProvider, workDevicesProvider, visibilityProvider);
  }

  /**
   * Constructs the view model directly from resolved dependencies. get uses it, and it can also be
   * called without any providers.
   */
  public static ComputerFocusHintViewModel newInstance(QuanemexCloudAPI api,
      AccountSubscriptionStore accounts, AgentWorkDeviceStore workDevices,
      PushVisibilityReporter visibility) {
    return new ComputerFocusHintViewModel(api, accounts, workDevices, visibility);
  }
}
