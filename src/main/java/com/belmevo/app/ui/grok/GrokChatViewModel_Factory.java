/*
 * Builds the chat view model from seven injected dependencies. create stores one provider per
 * dependency. Each get call then pulls a value from every provider and hands them to newInstance,
 * which calls the view model constructor. newInstance can also be called directly with ready
 * objects, bypassing the providers. The factory keeps no state beyond the seven final provider
 * references.
 */
package com.belmevo.app.ui.grok;

import android.content.Context;

import com.belmevo.app.data.crypto.E2ECodec;
import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.ui.cc.AgentDisplayMode;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GrokChatViewModel_Factory implements Factory<GrokChatViewModel> {
  /**
   * Each provider field is read only inside get. Its position in the newInstance call must match
   * the matching constructor parameter.
   */
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  private final Provider<E2EKeyStore> e2eKeysProvider;

  private final Provider<E2ECodec> e2eCodecProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<Context> appContextProvider;

  /**
   * Private, so instances come only from create; the providers are stored as given, with no null
   * checks.
   */
  private GrokChatViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<E2EKeyStore> e2eKeysProvider, Provider<E2ECodec> e2eCodecProvider,
      Provider<PreferencesManager> prefsProvider, Provider<Context> appContextProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.e2eKeysProvider = e2eKeysProvider;
    this.e2eCodecProvider = e2eCodecProvider;
    this.prefsProvider = prefsProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public GrokChatViewModel get() {
    // Providers are read in constructor order on every call, and newInstance always runs the
    // constructor, so each call yields a new view model. Whether the dependencies themselves are
    // shared depends on how each provider is bound.
    return newInstance(apiProvider.get(), authProvider.get(), agentDisplayModeProvider.get(), e2eKeysProvider.get(), e2eCodecProvider.get(), prefsProvider.get(), appContextProvider.get());
  }

  public static GrokChatViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<E2EKeyStore> e2eKeysProvider, Provider<E2ECodec> e2eCodecProvider,
      Provider<PreferencesManager> prefsProvider, Provider<Context> appContextProvider) {
    return new GrokChatViewModel_Factory(apiProvider, authProvider, agentDisplayModeProvider, e2eKeysProvider, e2eCodecProvider, prefsProvider, appContextProvider);
  }

  public static GrokChatViewModel newInstance(QuanemexCloudAPI api, SupabaseAuth auth,
      AgentDisplayMode agentDisplayMode, E2EKeyStore e2eKeys, E2ECodec e2eCodec,
      PreferencesManager prefs, Context appContext) {
    return new GrokChatViewModel(api, auth, agentDisplayMode, e2eKeys, e2eCodec, prefs, appContext);
  }
}
