/*
 * Builds CcConnectionViewModel from five providers: the cloud API, the presence store, the session
 * list sync, the display mode and the entry bus. create() captures them. get() resolves each one
 * in declaration order, and newInstance() passes them to the constructor.
 */
package com.belmevo.app.ui.cc;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CcConnectionViewModel_Factory implements Factory<CcConnectionViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<CcPresenceStore> presenceStoreProvider;

  /**
   * CCSessionListSync and CcEntryBus have their own factories in this package. The list sync
   * factory takes only the cloud API, and the entry bus factory takes nothing.
   */
  private final Provider<CCSessionListSync> listSyncProvider;

  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  private final Provider<CcEntryBus> entryBusProvider;

  private CcConnectionViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<CcPresenceStore> presenceStoreProvider,
      Provider<CCSessionListSync> listSyncProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<CcEntryBus> entryBusProvider) {
    this.apiProvider = apiProvider;
    this.presenceStoreProvider = presenceStoreProvider;
    this.listSyncProvider = listSyncProvider;
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.entryBusProvider = entryBusProvider;
  }

  @Override
  public CcConnectionViewModel get() {
    // Every call returns a new view model. Whether these five dependencies are shared with other
    // view models, such as CCSessionViewModel, depends on what each provider returns.
    return newInstance(apiProvider.get(), presenceStoreProvider.get(), listSyncProvider.get(), agentDisplayModeProvider.get(), entryBusProvider.get());
  }

  public static CcConnectionViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<CcPresenceStore> presenceStoreProvider,
      Provider<CCSessionListSync> listSyncProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<CcEntryBus> entryBusProvider) {
    return new CcConnectionViewModel_Factory(apiProvider, presenceStoreProvider, listSyncProvider, agentDisplayModeProvider, entryBusProvider);
  }

  public static CcConnectionViewModel newInstance(QuanemexCloudAPI api,
      CcPresenceStore presenceStore, CCSessionListSync listSync,
      AgentDisplayMode agentDisplayMode, CcEntryBus entryBus) {
    return new CcConnectionViewModel(api, presenceStore, listSync, agentDisplayMode, entryBus);
  }
}
