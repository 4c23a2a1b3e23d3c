/*
 * Builds PushVisibilityReporter instances from a Context, the cloud API and the account
 * subscription store. create stores the three providers. get() resolves them in constructor order
 * and passes them to newInstance, which calls the constructor. No reporter is cached, so each
 * get() returns a new one.
 */
package com.belmevo.app.service;

import android.content.Context;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PushVisibilityReporter_Factory implements Factory<PushVisibilityReporter> {
  private final Provider<Context> contextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private PushVisibilityReporter_Factory(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public PushVisibilityReporter get() {
    // Resolution order is Context, API, accounts. A failure in any provider prevents construction.
    return newInstance(contextProvider.get(), apiProvider.get(), accountsProvider.get());
  }

  public static PushVisibilityReporter_Factory create(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new PushVisibilityReporter_Factory(contextProvider, apiProvider, accountsProvider);
  }

  /**
   * Arguments follow the PushVisibilityReporter constructor's order, so callers with ready values
   * can construct a reporter without providers.
   */
  public static PushVisibilityReporter newInstance(Context context, QuanemexCloudAPI api,
      AccountSubscriptionStore accounts) {
    return new PushVisibilityReporter(context, api, accounts);
  }
}
