/*
 * Builds RemoteHostCoverRepository objects from a Context and the account store. The create method
 * stores the two providers without calling them. Later, get resolves both and passes them straight
 * to newInstance, so each get yields a fresh repository.
 */
package com.belmevo.app.ui.remote;

import android.content.Context;

import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteHostCoverRepository_Factory implements Factory<RemoteHostCoverRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private RemoteHostCoverRepository_Factory(Provider<Context> contextProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.contextProvider = contextProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public RemoteHostCoverRepository get() {
    return newInstance(contextProvider.get(), accountsProvider.get());
  }

  public static RemoteHostCoverRepository_Factory create(Provider<Context> contextProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new RemoteHostCoverRepository_Factory(contextProvider, accountsProvider);
  }

  /**
   * Argument order here follows the repository constructor: context first, then accounts.
   */
  public static RemoteHostCoverRepository newInstance(Context context,
      AccountSubscriptionStore accounts) {
    return new RemoteHostCoverRepository(context, accounts);
  }
}
