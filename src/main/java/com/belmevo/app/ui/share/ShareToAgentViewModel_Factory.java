/*
 * Builds ShareToAgentViewModel for Dagger, keeping a provider for each of its nine constructor
 * arguments, among them an Android Context and the same ShareHandoffStore type that
 * ShareDeliveryViewModel receives. create stores the providers. Each get resolves them in field
 * order and passes the values to newInstance, which calls the constructor.
 */
package com.belmevo.app.ui.share;

import android.content.Context;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.ui.dsh.DshStore;
import com.belmevo.app.ui.kimi.KimiStore;
import com.belmevo.app.ui.kimi.OpenCodeStore;
import com.belmevo.app.ui.pi.PiStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareToAgentViewModel_Factory implements Factory<ShareToAgentViewModel> {
  /**
   * Feeds the constructor's appContext parameter; which Context it yields is decided by its
   * binding.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<ShareHandoffStore> storeProvider;

  private final Provider<KimiStore> kimiProvider;

  private final Provider<OpenCodeStore> openCodeProvider;

  private final Provider<PiStore> piProvider;

  private final Provider<DshStore> dshProvider;

  /**
   * Private, so the factory is obtained only through create. Storing the providers defers building
   * any dependency until get.
   */
  private ShareToAgentViewModel_Factory(Provider<Context> appContextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<SupabaseAuth> authProvider,
      Provider<PreferencesManager> preferencesProvider, Provider<ShareHandoffStore> storeProvider,
      Provider<KimiStore> kimiProvider, Provider<OpenCodeStore> openCodeProvider,
      Provider<PiStore> piProvider, Provider<DshStore> dshProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.preferencesProvider = preferencesProvider;
    this.storeProvider = storeProvider;
    this.kimiProvider = kimiProvider;
    this.openCodeProvider = openCodeProvider;
    this.piProvider = piProvider;
    this.dshProvider = dshProvider;
  }

  @Override
  public ShareToAgentViewModel get() {
    // Resolves all nine providers on every call, in constructor order. Each parameter type is
    // distinct, so a wrong order here would fail to compile instead of passing the wrong object.
    return newInstance(appContextProvider.get(), apiProvider.get(), authProvider.get(), preferencesProvider.get(), storeProvider.get(), kimiProvider.get(), openCodeProvider.get(), piProvider.get(), dshProvider.get());
  }

  public static ShareToAgentViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<SupabaseAuth> authProvider,
      Provider<PreferencesManager> preferencesProvider, Provider<ShareHandoffStore> storeProvider,
      Provider<KimiStore> kimiProvider, Provider<OpenCodeStore> openCodeProvider,
      Provider<PiStore> piProvider, Provider<DshStore> dshProvider) {
    return new ShareToAgentViewModel_Factory(appContextProvider, apiProvider, authProvider, preferencesProvider, storeProvider, kimiProvider, openCodeProvider, piProvider, dshProvider);
  }

  /**
   * Constructs the view model straight from resolved values, with no provider involved.
   */
  public static ShareToAgentViewModel newInstance(Context appContext, QuanemexCloudAPI api,
      SupabaseAuth auth, PreferencesManager preferences, ShareHandoffStore store, KimiStore kimi,
      OpenCodeStore openCode, PiStore pi, DshStore dsh) {
    return new ShareToAgentViewModel(appContext, api, auth, preferences, store, kimi, openCode, pi, dsh);
  }
}
