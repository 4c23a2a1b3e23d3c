/*
 * Creates StorageViewModel instances from four providers, which create stores and get resolves;
 * get then passes their values to newInstance, which calls the constructor in the same argument
 * order.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.local.MediaCacheRepository;
import com.belmevo.app.data.local.MediaQuotaStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StorageViewModel_Factory implements Factory<StorageViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<MediaCacheRepository> cacheProvider;

  private final Provider<MediaQuotaStore> quotaStoreProvider;

  private StorageViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<MediaCacheRepository> cacheProvider,
      Provider<MediaQuotaStore> quotaStoreProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.cacheProvider = cacheProvider;
    this.quotaStoreProvider = quotaStoreProvider;
  }

  @Override
  public StorageViewModel get() {
    // Each call asks all four providers anew, in the order api, accounts, cache, quota store, and
    // builds a new StorageViewModel; an exception from any provider stops construction.
    return newInstance(apiProvider.get(), accountsProvider.get(), cacheProvider.get(), quotaStoreProvider.get());
  }

  public static StorageViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<MediaCacheRepository> cacheProvider,
      Provider<MediaQuotaStore> quotaStoreProvider) {
    return new StorageViewModel_Factory(apiProvider, accountsProvider, cacheProvider, quotaStoreProvider);
  }

  /**
   * Lets a caller build the view model from ready instances, bypassing the providers.
   */
  public static StorageViewModel newInstance(QuanemexCloudAPI api,
      AccountSubscriptionStore accounts, MediaCacheRepository cache, MediaQuotaStore quotaStore) {
    return new StorageViewModel(api, accounts, cache, quotaStore);
  }
}
