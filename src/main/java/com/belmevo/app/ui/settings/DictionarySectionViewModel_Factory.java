/*
 * Builds DictionarySectionViewModel from four dependencies: a DictionaryStore, a
 * DictionaryCloudSync, a SubscriptionRepository and a QuanemexCloudAPI. create keeps one provider
 * for each. Every get() reads all four providers and hands the values to newInstance, which calls
 * the constructor, so each call yields a new view model.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.local.DictionaryCloudSync;
import com.belmevo.app.data.local.DictionaryStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.SubscriptionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DictionarySectionViewModel_Factory implements Factory<DictionarySectionViewModel> {
  private final Provider<DictionaryStore> storeProvider;

  private final Provider<DictionaryCloudSync> cloudSyncProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  /**
   * The private constructor means factories are obtained only through create.
   */
  private DictionarySectionViewModel_Factory(Provider<DictionaryStore> storeProvider,
      Provider<DictionaryCloudSync> cloudSyncProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    this.storeProvider = storeProvider;
    this.cloudSyncProvider = cloudSyncProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public DictionarySectionViewModel get() {
    // The providers are read in the constructor's argument order. Adding a dependency means adding
    // a field, a create parameter and a newInstance parameter, all in the same position.
    return newInstance(storeProvider.get(), cloudSyncProvider.get(), subscriptionsProvider.get(), apiProvider.get());
  }

  public static DictionarySectionViewModel_Factory create(Provider<DictionaryStore> storeProvider,
      Provider<DictionaryCloudSync> cloudSyncProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    return new DictionarySectionViewModel_Factory(storeProvider, cloudSyncProvider, subscriptionsProvider, apiProvider);
  }

  /**
   * Takes ready values rather than providers and passes them straight to the constructor without
   * checks of its own.
   */
  public static DictionarySectionViewModel newInstance(DictionaryStore store,
      DictionaryCloudSync cloudSync, SubscriptionRepository subscriptions, QuanemexCloudAPI api) {
    return new DictionarySectionViewModel(store, cloudSync, subscriptions, api);
  }
}
