/*
 * Builds CronViewModel objects for Dagger by taking a UnifiedWSManager from its provider on each
 * get call and passing it to the constructor.
 */
package com.belmevo.app.ui.cron;

import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CronViewModel_Factory implements Factory<CronViewModel> {
  private final Provider<UnifiedWSManager> wsProvider;

  private CronViewModel_Factory(Provider<UnifiedWSManager> wsProvider) {
    this.wsProvider = wsProvider;
  }

  @Override
  public CronViewModel get() {
    // The provider is called again on every get.
    return newInstance(wsProvider.get());
  }

  public static CronViewModel_Factory create(Provider<UnifiedWSManager> wsProvider) {
    return new CronViewModel_Factory(wsProvider);
  }

  public static CronViewModel newInstance(UnifiedWSManager ws) {
    return new CronViewModel(ws);
  }
}
