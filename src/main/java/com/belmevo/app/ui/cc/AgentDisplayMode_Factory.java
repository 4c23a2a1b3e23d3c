/*
 * Builds AgentDisplayMode from three providers: preferences, the cloud API and the account
 * subscription store. create() only captures the providers. get() reads each provider once, in
 * that order, and passes the results to newInstance(), which calls the constructor directly.
 */
package com.belmevo.app.ui.cc;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentDisplayMode_Factory implements Factory<AgentDisplayMode> {
  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private AgentDisplayMode_Factory(Provider<PreferencesManager> prefsProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<AccountSubscriptionStore> accountsProvider) {
    this.prefsProvider = prefsProvider;
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public AgentDisplayMode get() {
    // Each call builds a new AgentDisplayMode. Whether the three dependencies are shared between
    // calls depends on what each provider returns, not on this factory.
    return newInstance(prefsProvider.get(), apiProvider.get(), accountsProvider.get());
  }

  public static AgentDisplayMode_Factory create(Provider<PreferencesManager> prefsProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<AccountSubscriptionStore> accountsProvider) {
    return new AgentDisplayMode_Factory(prefsProvider, apiProvider, accountsProvider);
  }

  public static AgentDisplayMode newInstance(PreferencesManager prefs, QuanemexCloudAPI api,
      AccountSubscriptionStore accounts) {
    return new AgentDisplayMode(prefs, api, accounts);
  }
}
