/*
 * Builds ConnectionGuideViewModel instances from a pairing-manager provider and a UnifiedWSManager
 * provider. get() resolves both and passes them, pairing first, to newInstance, which calls the
 * constructor. The constructor is private, so create() wraps the two providers in each new
 * factory.
 */
package com.belmevo.app.ui.onboarding;

import com.belmevo.app.data.remote.ConnectionPairingManager;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ConnectionGuideViewModel_Factory implements Factory<ConnectionGuideViewModel> {
  private final Provider<ConnectionPairingManager> pairingProvider;

  private final Provider<UnifiedWSManager> wsManagerProvider;

  private ConnectionGuideViewModel_Factory(Provider<ConnectionPairingManager> pairingProvider,
      Provider<UnifiedWSManager> wsManagerProvider) {
    this.pairingProvider = pairingProvider;
    this.wsManagerProvider = wsManagerProvider;
  }

  @Override
  public ConnectionGuideViewModel get() {
    // The providers are read on every call rather than at construction, so each view model
    // receives whatever instances the providers' scoping yields at that moment.
    return newInstance(pairingProvider.get(), wsManagerProvider.get());
  }

  public static ConnectionGuideViewModel_Factory create(
      Provider<ConnectionPairingManager> pairingProvider,
      Provider<UnifiedWSManager> wsManagerProvider) {
    return new ConnectionGuideViewModel_Factory(pairingProvider, wsManagerProvider);
  }

  public static ConnectionGuideViewModel newInstance(ConnectionPairingManager pairing,
      UnifiedWSManager wsManager) {
    return new ConnectionGuideViewModel(pairing, wsManager);
  }
}
