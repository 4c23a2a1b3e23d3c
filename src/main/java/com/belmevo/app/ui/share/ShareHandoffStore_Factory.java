/*
 * Builds ShareHandoffStore for Dagger from a single AccountSubscriptionStore provider. create
 * stores the provider without calling it. Each get resolves the provider and passes the result to
 * newInstance, which calls the constructor, so every get on this factory builds a new store.
 */
package com.belmevo.app.ui.share;

import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareHandoffStore_Factory implements Factory<ShareHandoffStore> {
  private final Provider<AccountSubscriptionStore> accountsProvider;

  private ShareHandoffStore_Factory(Provider<AccountSubscriptionStore> accountsProvider) {
    this.accountsProvider = accountsProvider;
  }

  @Override
  public ShareHandoffStore get() {
    return newInstance(accountsProvider.get());
  }

  public static ShareHandoffStore_Factory create(
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new ShareHandoffStore_Factory(accountsProvider);
  }

  public static ShareHandoffStore newInstance(AccountSubscriptionStore accounts) {
    return new ShareHandoffStore(accounts);
  }
}
