/*
 * Builds ProblemFeedbackViewModel instances for injection. create() stores providers for the cloud
 * API and the account subscription store. Each get() fetches both and hands them to newInstance,
 * which calls the constructor. Nothing is cached, so every get() yields a new view model.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProblemFeedbackViewModel_Factory implements Factory<ProblemFeedbackViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private ProblemFeedbackViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public ProblemFeedbackViewModel get() {
    // Providers are queried on every call, the API first and then the accounts, matching the
    // constructor's parameter order.
    return newInstance(apiProvider.get(), accountsProvider.get());
  }

  public static ProblemFeedbackViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new ProblemFeedbackViewModel_Factory(apiProvider, accountsProvider);
  }

  public static ProblemFeedbackViewModel newInstance(QuanemexCloudAPI api,
      AccountSubscriptionStore accounts) {
    return new ProblemFeedbackViewModel(api, accounts);
  }
}
