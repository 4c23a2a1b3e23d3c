/*
 * Builds PushNavigationViewModel instances from nine dependency providers: the cloud API, the
 * account subscription store, the agent display mode, the push visibility reporter, and five
 * stores (DshStore, PiStore, KimiStore, OpenCodeStore, AntigravityStore). create() captures the
 * providers. get() resolves each of them in declaration order and passes the results to
 * newInstance, which forwards them unchanged to the constructor.
 */
package com.belmevo.app.ui.navigation;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.service.PushVisibilityReporter;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.ui.dsh.DshStore;
import com.belmevo.app.ui.kimi.AntigravityStore;
import com.belmevo.app.ui.kimi.KimiStore;
import com.belmevo.app.ui.kimi.OpenCodeStore;
import com.belmevo.app.ui.pi.PiStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PushNavigationViewModel_Factory implements Factory<PushNavigationViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<AgentDisplayMode> displayModeProvider;

  private final Provider<DshStore> dshProvider;

  private final Provider<PiStore> piProvider;

  private final Provider<KimiStore> kimiProvider;

  private final Provider<OpenCodeStore> openCodeProvider;

  private final Provider<AntigravityStore> antigravityProvider;

  private final Provider<PushVisibilityReporter> visibilityProvider;

  /**
   * Private, so instances come only through create(); each provider is stored as given, with no
   * null check.
   */
  private PushNavigationViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AgentDisplayMode> displayModeProvider, Provider<DshStore> dshProvider,
      Provider<PiStore> piProvider, Provider<KimiStore> kimiProvider,
      Provider<OpenCodeStore> openCodeProvider, Provider<AntigravityStore> antigravityProvider,
      Provider<PushVisibilityReporter> visibilityProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.displayModeProvider = displayModeProvider;
    this.dshProvider = dshProvider;
    this.piProvider = piProvider;
    this.kimiProvider = kimiProvider;
    this.openCodeProvider = openCodeProvider;
    this.antigravityProvider = antigravityProvider;
    this.visibilityProvider = visibilityProvider;
  }

  @Override
  public PushNavigationViewModel get() {
    // All nine providers are resolved on every call, in the same order as the constructor
    // parameters. Any dependency that a provider builds lazily is therefore created here, before
    // the view model exists.
    return newInstance(apiProvider.get(), accountsProvider.get(), displayModeProvider.get(), dshProvider.get(), piProvider.get(), kimiProvider.get(), openCodeProvider.get(), antigravityProvider.get(), visibilityProvider.get());
  }

  public static PushNavigationViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AgentDisplayMode> displayModeProvider, Provider<DshStore> dshProvider,
      Provider<PiStore> piProvider, Provider<KimiStore> kimiProvider,
      Provider<OpenCodeStore> openCodeProvider, Provider<AntigravityStore> antigravityProvider,
      Provider<PushVisibilityReporter> visibilityProvider) {
    return new PushNavigationViewModel_Factory(apiProvider, accountsProvider, displayModeProvider, dshProvider, piProvider, kimiProvider, openCodeProvider, antigravityProvider, visibilityProvider);
  }

  /**
   * Static entry point that skips the providers entirely. The parameter order here is the contract
   * that both get() and outside callers rely on, so adding a dependency means changing this
   * signature, the constructor call and get() together.
   */
  public static PushNavigationViewModel newInstance(QuanemexCloudAPI api,
      AccountSubscriptionStore accounts, AgentDisplayMode displayMode, DshStore dsh, PiStore pi,
      KimiStore kimi, OpenCodeStore openCode, AntigravityStore antigravity,
      PushVisibilityReporter visibility) {
    return new PushNavigationViewModel(api, accounts, displayMode, dsh, pi, kimi, openCode, antigravity, visibility);
  }
}
