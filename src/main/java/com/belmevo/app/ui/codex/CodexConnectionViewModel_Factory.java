/*
 * Constructs CodexConnectionViewModel for Dagger from eleven dependencies, each held as a
 * Provider. get() resolves all eleven when it is called and passes them to newInstance.
 * newInstance forwards them unchanged, in the same order, to the view model constructor. Because
 * the constructor is private, create() is the way to wire the factory. Code that already holds
 * resolved objects can call newInstance directly.
 */
package com.belmevo.app.ui.codex;

import android.content.Context;

import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.crypto.E2EPendingSendStore;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.util.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CodexConnectionViewModel_Factory implements Factory<CodexConnectionViewModel> {
  /**
   * Providers are stored instead of values, so nothing is resolved until get() runs, and each
   * get() asks every provider again.
   */
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<CodexSessionListSync> listSyncProvider;

  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<CodexDesktopPresenceStore> desktopPresenceStoreProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<E2EKeyStore> e2eKeyStoreProvider;

  private final Provider<CodexEntryBus> entryBusProvider;

  /**
   * Supplies the Context that the view model receives as its appContext parameter.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<E2EPendingSendStore> e2ePendingSendStoreProvider;

  private CodexConnectionViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<CodexSessionListSync> listSyncProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<CodexDesktopPresenceStore> desktopPresenceStoreProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider, Provider<CodexEntryBus> entryBusProvider,
      Provider<Context> appContextProvider,
      Provider<E2EPendingSendStore> e2ePendingSendStoreProvider) {
    // The fields are only assigned here and no provider is called, so building the factory creates
    // none of the dependencies.
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.listSyncProvider = listSyncProvider;
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.desktopPresenceStoreProvider = desktopPresenceStoreProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.e2eKeyStoreProvider = e2eKeyStoreProvider;
    this.entryBusProvider = entryBusProvider;
    this.appContextProvider = appContextProvider;
    this.e2ePendingSendStoreProvider = e2ePendingSendStoreProvider;
  }

  @Override
  public CodexConnectionViewModel get() {
    // The providers are resolved left to right in constructor order. If one throws, the later
    // providers are not asked and no view model is built.
    return newInstance(apiProvider.get(), authProvider.get(), listSyncProvider.get(), agentDisplayModeProvider.get(), networkMonitorProvider.get(), desktopPresenceStoreProvider.get(), preferencesManagerProvider.get(), e2eKeyStoreProvider.get(), entryBusProvider.get(), appContextProvider.get(), e2ePendingSendStoreProvider.get());
  }

  /**
   * Takes the providers in the same order as the private constructor and newInstance. A dependency
   * added to the view model must be added here, in the constructor, in the field list, in get()
   * and in newInstance.
   */
  public static CodexConnectionViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<CodexSessionListSync> listSyncProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<CodexDesktopPresenceStore> desktopPresenceStoreProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider, Provider<CodexEntryBus> entryBusProvider,
      Provider<Context> appContextProvider,
      Provider<E2EPendingSendStore> e2ePendingSendStoreProvider) {
    return new CodexConnectionViewModel_Factory(apiProvider, authProvider, listSyncProvider, agentDisplayModeProvider, networkMonitorProvider, desktopPresenceStoreProvider, preferencesManagerProvider, e2eKeyStoreProvider, entryBusProvider, appContextProvider, e2ePendingSendStoreProvider);
  }

  /**
   * Builds the view model directly from dependencies that are already resolved, bypassing the
   * providers, and each call creates a new instance.
   */
  public static CodexConnectionViewModel newInstance(QuanemexCloudAPI api, SupabaseAuth auth,
      CodexSessionListSync listSync, AgentDisplayMode agentDisplayMode,
      NetworkMonitor networkMonitor, CodexDesktopPresenceStore desktopPresenceStore,
      PreferencesManager preferencesManager, E2EKeyStore e2eKeyStore, CodexEntryBus entryBus,
      Context appContext, E2EPendingSendStore e2ePendingSendStore) {
    return new CodexConnectionViewModel(api, auth, listSync, agentDisplayMode, networkMonitor, desktopPresenceStore, preferencesManager, e2eKeyStore, entryBus, appContext, e2ePendingSendStore);
  }
}
