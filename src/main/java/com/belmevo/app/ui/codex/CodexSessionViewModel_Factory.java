/*
 * Builds CodexSessionViewModel objects for the Dagger graph from ten Providers, one per
 * constructor argument. The graph calls create once to capture the Providers. Each later get call
 * asks every Provider for a value in constructor-argument order and passes the values to
 * newInstance, which calls the constructor directly. newInstance also serves callers that already
 * hold all ten dependencies and need no Provider lookup. The factory keeps no other state, so
 * whether two view models share a dependency depends on how that dependency's Provider was bound.
 */
package com.belmevo.app.ui.codex;

import android.content.Context;

import com.belmevo.app.accessory.QuanemexAccessoryManager;
import com.belmevo.app.data.crypto.E2ECodec;
import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.crypto.E2EPendingSendStore;
import com.belmevo.app.data.local.NewSessionConfigStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.ui.components.EngineModelStore;
import com.belmevo.app.util.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Factory so the graph can use it wherever a Provider of CodexSessionViewModel is
 * needed; nothing is cached, so each get call yields a new view model.
 */
public final class CodexSessionViewModel_Factory implements Factory<CodexSessionViewModel> {
  /**
   * Each Provider field is final and set only in the constructor, and it is queried on every get
   * call rather than when the factory is built.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<E2ECodec> e2eCodecProvider;

  private final Provider<E2EKeyStore> e2eKeyStoreProvider;

  private final Provider<E2EPendingSendStore> e2ePendingSendStoreProvider;

  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  private final Provider<QuanemexAccessoryManager> accessoryManagerProvider;

  private final Provider<EngineModelStore> engineModelsProvider;

  private final Provider<NewSessionConfigStore> newSessionConfigProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  /**
   * The constructor is private, so instances come only through create; create, get and newInstance
   * all pass values by position, so their argument order must stay aligned.
   */
  private CodexSessionViewModel_Factory(Provider<Context> appContextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<E2ECodec> e2eCodecProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider,
      Provider<E2EPendingSendStore> e2ePendingSendStoreProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<QuanemexAccessoryManager> accessoryManagerProvider,
      Provider<EngineModelStore> engineModelsProvider,
      Provider<NewSessionConfigStore> newSessionConfigProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.e2eCodecProvider = e2eCodecProvider;
    this.e2eKeyStoreProvider = e2eKeyStoreProvider;
    this.e2ePendingSendStoreProvider = e2ePendingSendStoreProvider;
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.accessoryManagerProvider = accessoryManagerProvider;
    this.engineModelsProvider = engineModelsProvider;
    this.newSessionConfigProvider = newSessionConfigProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  @Override
  public CodexSessionViewModel get() {
    // All ten dependencies are resolved at this moment, so a Provider failure surfaces here rather
    // than in create, and the resolved values are passed on without null checks.
    return newInstance(appContextProvider.get(), apiProvider.get(), e2eCodecProvider.get(), e2eKeyStoreProvider.get(), e2ePendingSendStoreProvider.get(), agentDisplayModeProvider.get(), accessoryManagerProvider.get(), engineModelsProvider.get(), newSessionConfigProvider.get(), networkMonitorProvider.get());
  }

  /**
   * Static entry point the graph uses to wire this factory; it only stores the Providers and
   * resolves nothing.
   */
  public static CodexSessionViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<E2ECodec> e2eCodecProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider,
      Provider<E2EPendingSendStore> e2ePendingSendStoreProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<QuanemexAccessoryManager> accessoryManagerProvider,
      Provider<EngineModelStore> engineModelsProvider,
      Provider<NewSessionConfigStore> newSessionConfigProvider,
      Provider<NetworkMonitor> networkMonitorProvider) {
    return new CodexSessionViewModel_Factory(appContextProvider, apiProvider, e2eCodecProvider, e2eKeyStoreProvider, e2ePendingSendStoreProvider, agentDisplayModeProvider, accessoryManagerProvider, engineModelsProvider, newSessionConfigProvider, networkMonitorProvider);
  }

  /**
   * Constructs the view model from values that are already resolved; any change to
   * CodexSessionViewModel's constructor parameters must be mirrored here and in get.
   */
  public static CodexSessionViewModel newInstance(Context appContext, QuanemexCloudAPI api,
      E2ECodec e2eCodec, E2EKeyStore e2eKeyStore, E2EPendingSendStore e2ePendingSendStore,
      AgentDisplayMode agentDisplayMode, QuanemexAccessoryManager accessoryManager,
      EngineModelStore engineModels, NewSessionConfigStore newSessionConfig,
      NetworkMonitor networkMonitor) {
    return new CodexSessionViewModel(appContext, api, e2eCodec, e2eKeyStore, e2ePendingSendStore, agentDisplayMode, accessoryManager, engineModels, newSessionConfig, networkMonitor);
  }
}
