/*
 * Builds ComputerViewModel objects for Dagger by taking one value from each of five providers and
 * passing them to the constructor in order: API client, preferences, agent display mode, auth,
 * then paper cache. The providers are stored when the factory is created and are only called
 * inside get. Each get call therefore asks every provider again, and the factory keeps no view
 * model of its own. Whether the dependencies are new or shared objects depends on how those
 * providers are scoped.
 */
package com.belmevo.app.ui.computer;

import com.belmevo.app.data.local.ComputerPaperCache;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.ui.cc.AgentDisplayMode;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ComputerViewModel_Factory implements Factory<ComputerViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<ComputerPaperCache> paperCacheProvider;

  private ComputerViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<PreferencesManager> prefsProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider, Provider<SupabaseAuth> authProvider,
      Provider<ComputerPaperCache> paperCacheProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.authProvider = authProvider;
    this.paperCacheProvider = paperCacheProvider;
  }

  @Override
  public ComputerViewModel get() {
    // All five providers are called on every get, in argument order, and nothing built here is
    // kept between calls.
    return newInstance(apiProvider.get(), prefsProvider.get(), agentDisplayModeProvider.get(), authProvider.get(), paperCacheProvider.get());
  }

  /**
   * The constructor is private, so this is the only way to get a factory. It stores the providers
   * without calling them, so no dependency is resolved until get runs.
   */
  public static ComputerViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<PreferencesManager> prefsProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider, Provider<SupabaseAuth> authProvider,
      Provider<ComputerPaperCache> paperCacheProvider) {
    return new ComputerViewModel_Factory(apiProvider, prefsProvider, agentDisplayModeProvider, authProvider, paperCacheProvider);
  }

  /**
   * Builds a view model straight from dependencies that are already resolved, skipping the
   * providers. get delegates here.
   */
  public static ComputerViewModel newInstance(QuanemexCloudAPI api, PreferencesManager prefs,
      AgentDisplayMode agentDisplayMode, SupabaseAuth auth, ComputerPaperCache paperCache) {
    return new ComputerViewModel(api, prefs, agentDisplayMode, auth, paperCache);
  }
}
