/*
 * Builds TerminalDependencies for Dagger. create stores one provider for the RemoteControlApi and
 * one for the AccountSubscriptionStore. Each get() call pulls a value from both providers and
 * passes them to newInstance, which calls the constructor, so every call returns a new object.
 */
package com.belmevo.app.ui.remote.terminal;

import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ui.remote.RemoteControlApi;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TerminalDependencies_Factory implements Factory<TerminalDependencies> {
  private final Provider<RemoteControlApi> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private TerminalDependencies_Factory(Provider<RemoteControlApi> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public TerminalDependencies get() {
    // The providers are read only here, not in create, so building the factory never asks for
    // either dependency; the arguments follow the constructor's order.
    return newInstance(apiProvider.get(), accountsProvider.get());
  }

  public static TerminalDependencies_Factory create(Provider<RemoteControlApi> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new TerminalDependencies_Factory(apiProvider, accountsProvider);
  }

  public static TerminalDependencies newInstance(RemoteControlApi api,
      AccountSubscriptionStore accounts) {
    return new TerminalDependencies(api, accounts);
  }
}
