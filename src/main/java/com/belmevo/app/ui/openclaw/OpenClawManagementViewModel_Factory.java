/*
 * Builds OpenClawManagementViewModel instances for Dagger: the factory holds a provider for the
 * websocket manager, and each get pulls a manager from it and passes it to newInstance, which
 * calls the constructor.
 */
package com.belmevo.app.ui.openclaw;

import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OpenClawManagementViewModel_Factory implements Factory<OpenClawManagementViewModel> {
  private final Provider<UnifiedWSManager> wsProvider;

  private OpenClawManagementViewModel_Factory(Provider<UnifiedWSManager> wsProvider) {
    this.wsProvider = wsProvider;
  }

  @Override
  public OpenClawManagementViewModel get() {
    // The provider is asked on every call, so whether managers are shared depends on that
    // provider's own binding.
    return newInstance(wsProvider.get());
  }

  public static OpenClawManagementViewModel_Factory create(
      Provider<UnifiedWSManager> wsProvider) {
    return new OpenClawManagementViewModel_Factory(wsProvider);
  }

  public static OpenClawManagementViewModel newInstance(UnifiedWSManager ws) {
    return new OpenClawManagementViewModel(ws);
  }
}
