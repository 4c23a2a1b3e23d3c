/*
 * Builds a RemoteConnectionHistoryStore from a Context and an AccountSubscriptionStore, each
 * supplied through a provider. The constructor is private, so a caller gets the factory only
 * through create and then calls get each time it needs a store.
 */
package com.belmevo.app.ui.remote;

import android.content.Context;

import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteConnectionHistoryStore_Factory implements Factory<RemoteConnectionHistoryStore> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private RemoteConnectionHistoryStore_Factory(Provider<Context> contextProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.contextProvider = contextProvider;
    this.accountsProvider = accountsProvider;
  }

  /**
   * Asks both providers again on every call and builds a new store. Any sharing of one instance
   * has to come from the providers or an outer scope, not from this factory.
   */
  @Override
  public RemoteConnectionHistoryStore get() {
    return newInstance(contextProvider.get(), accountsProvider.get());
  }

  public static RemoteConnectionHistoryStore_Factory create(Provider<Context> contextProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new RemoteConnectionHistoryStore_Factory(contextProvider, accountsProvider);
  }

  public static RemoteConnectionHistoryStore newInstance(Context context,
      AccountSubscriptionStore accounts) {
    return new RemoteConnectionHistoryStore(context, accounts);
  }
}
