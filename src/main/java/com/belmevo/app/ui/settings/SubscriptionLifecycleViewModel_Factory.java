/*
 * Builds SubscriptionLifecycleViewModel from a single SubscriptionRepository provider, which
 * create stores and which is resolved only when get runs.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.subscription.SubscriptionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SubscriptionLifecycleViewModel_Factory implements Factory<SubscriptionLifecycleViewModel> {
  private final Provider<SubscriptionRepository> repositoryProvider;

  private SubscriptionLifecycleViewModel_Factory(
      Provider<SubscriptionRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SubscriptionLifecycleViewModel get() {
    // Each get asks the provider again and returns a new view model; newInstance builds one
    // directly from a repository already in hand.
    return newInstance(repositoryProvider.get());
  }

  public static SubscriptionLifecycleViewModel_Factory create(
      Provider<SubscriptionRepository> repositoryProvider) {
    return new SubscriptionLifecycleViewModel_Factory(repositoryProvider);
  }

  public static SubscriptionLifecycleViewModel newInstance(SubscriptionRepository repository) {
    return new SubscriptionLifecycleViewModel(repository);
  }
}
