/*
 * Supplies ClaudeCodeViewModel objects by combining the cloud API, the session-list sync and the
 * presence store. get pulls a fresh value from each of the three providers and passes them in that
 * order to newInstance, which runs the view model's constructor.
 */
package com.belmevo.app.ui.cc;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ClaudeCodeViewModel_Factory implements Factory<ClaudeCodeViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<CCSessionListSync> listSyncProvider;

  private final Provider<CcPresenceStore> presenceProvider;

  /**
   * The constructor is private, so create is the only way to get a factory.
   */
  private ClaudeCodeViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<CCSessionListSync> listSyncProvider, Provider<CcPresenceStore> presenceProvider) {
    this.apiProvider = apiProvider;
    this.listSyncProvider = listSyncProvider;
    this.presenceProvider = presenceProvider;
  }

  @Override
  public ClaudeCodeViewModel get() {
    // Each call fetches all three dependencies anew. The presence provider can itself be backed by
    // CcPresenceStore_Factory, which in turn pulls its own four dependencies.
    return newInstance(apiProvider.get(), listSyncProvider.get(), presenceProvider.get());
  }

  public static ClaudeCodeViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<CCSessionListSync> listSyncProvider, Provider<CcPresenceStore> presenceProvider) {
    return new ClaudeCodeViewModel_Factory(apiProvider, listSyncProvider, presenceProvider);
  }

  /**
   * This is a direct path for callers holding the dependencies already; argument order must match
   * the ClaudeCodeViewModel constructor.
   */
  public static ClaudeCodeViewModel newInstance(QuanemexCloudAPI api, CCSessionListSync listSync,
      CcPresenceStore presence) {
    return new ClaudeCodeViewModel(api, listSync, presence);
  }
}
