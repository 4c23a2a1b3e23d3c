/*
 * Builds RemoteRoomLink from the remote control API and the account store. The create method only
 * stores the two providers. Then get resolves them and passes them to newInstance, giving a
 * separate link per call unless a provider or outer scope shares one.
 */
package com.belmevo.app.ui.remote;

import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteRoomLink_Factory implements Factory<RemoteRoomLink> {
  private final Provider<RemoteControlApi> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private RemoteRoomLink_Factory(Provider<RemoteControlApi> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
  }

  /**
   * The API provider is asked before the account provider, following the argument order of
   * newInstance.
   */
  @Override
  public RemoteRoomLink get() {
    return newInstance(apiProvider.get(), accountsProvider.get());
  }

  public static RemoteRoomLink_Factory create(Provider<RemoteControlApi> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new RemoteRoomLink_Factory(apiProvider, accountsProvider);
  }

  public static RemoteRoomLink newInstance(RemoteControlApi api, AccountSubscriptionStore accounts) {
    return new RemoteRoomLink(api, accounts);
  }
}
