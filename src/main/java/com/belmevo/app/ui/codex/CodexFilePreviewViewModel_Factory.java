/*
 * Constructs CodexFilePreviewViewModel for Dagger from eight dependencies: an application context,
 * the cloud API, a media cache repository, an account subscription store, and KimiStore,
 * OpenCodeStore, PiStore and DshStore. The factory keeps one Provider per dependency. get()
 * resolves each provider and hands the results to newInstance, which calls the view model
 * constructor with the arguments in the same order.
 */
package com.belmevo.app.ui.codex;

import android.content.Context;

import com.belmevo.app.data.local.MediaCacheRepository;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ui.dsh.DshStore;
import com.belmevo.app.ui.kimi.KimiStore;
import com.belmevo.app.ui.kimi.OpenCodeStore;
import com.belmevo.app.ui.pi.PiStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CodexFilePreviewViewModel_Factory implements Factory<CodexFilePreviewViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<MediaCacheRepository> cacheProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  /**
   * The four store providers are passed in the order kimi, openCode, pi, dsh, and the constructor,
   * create and newInstance all keep that order.
   */
  private final Provider<KimiStore> kimiProvider;

  private final Provider<OpenCodeStore> openCodeProvider;

  private final Provider<PiStore> piProvider;

  private final Provider<DshStore> dshProvider;

  private CodexFilePreviewViewModel_Factory(Provider<Context> appContextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<MediaCacheRepository> cacheProvider,
      Provider<AccountSubscriptionStore> accountsProvider, Provider<KimiStore> kimiProvider,
      Provider<OpenCodeStore> openCodeProvider, Provider<PiStore> piProvider,
      Provider<DshStore> dshProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.cacheProvider = cacheProvider;
    this.accountsProvider = accountsProvider;
    this.kimiProvider = kimiProvider;
    this.openCodeProvider = openCodeProvider;
    this.piProvider = piProvider;
    this.dshProvider = dshProvider;
  }

  @Override
  public CodexFilePreviewViewModel get() {
    // Each call resolves all eight providers afresh and returns a new view model. If any provider
    // throws, the later ones are not asked.
    return newInstance(appContextProvider.get(), apiProvider.get(), cacheProvider.get(), accountsProvider.get(), kimiProvider.get(), openCodeProvider.get(), piProvider.get(), dshProvider.get());
  }

  /**
   * This is the static entry point for wiring because the constructor is private, and it only
   * stores the providers without resolving any.
   */
  public static CodexFilePreviewViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<MediaCacheRepository> cacheProvider,
      Provider<AccountSubscriptionStore> accountsProvider, Provider<KimiStore> kimiProvider,
      Provider<OpenCodeStore> openCodeProvider, Provider<PiStore> piProvider,
      Provider<DshStore> dshProvider) {
    return new CodexFilePreviewViewModel_Factory(appContextProvider, apiProvider, cacheProvider, accountsProvider, kimiProvider, openCodeProvider, piProvider, dshProvider);
  }

  /**
   * Callers that already hold all eight objects can use this without going through providers.
   */
  public static CodexFilePreviewViewModel newInstance(Context appContext, QuanemexCloudAPI api,
      MediaCacheRepository cache, AccountSubscriptionStore accounts, KimiStore kimi,
      OpenCodeStore openCode, PiStore pi, DshStore dsh) {
    return new CodexFilePreviewViewModel(appContext, api, cache, accounts, kimi, openCode, pi, dsh);
  }
}
