/*
 * Builds CursorReliableDelivery objects from seven providers, one for each constructor argument.
 * get() reads every provider on each call and hands the values to newInstance, which calls the
 * constructor with the same argument order. The constructor is private, so create() is the public
 * way to make a factory. The provider fields are final and are set once, so the factory holds no
 * other state.
 */
package com.belmevo.app.ui.cursor;

import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.local.VoiceRecordingDao;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.util.NetworkMonitor;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CursorReliableDelivery_Factory implements Factory<CursorReliableDelivery> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<CursorSessionStore> storeProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<E2EKeyStore> keyStoreProvider;

  private final Provider<VoiceRecordingDao> voiceDaoProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<NetworkMonitor> networkProvider;

  private CursorReliableDelivery_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<CursorSessionStore> storeProvider, Provider<PreferencesManager> prefsProvider,
      Provider<E2EKeyStore> keyStoreProvider, Provider<VoiceRecordingDao> voiceDaoProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<NetworkMonitor> networkProvider) {
    this.apiProvider = apiProvider;
    this.storeProvider = storeProvider;
    this.prefsProvider = prefsProvider;
    this.keyStoreProvider = keyStoreProvider;
    this.voiceDaoProvider = voiceDaoProvider;
    this.accountsProvider = accountsProvider;
    this.networkProvider = networkProvider;
  }

  @Override
  public CursorReliableDelivery get() {
    // Each call asks all seven providers again, so a new CursorReliableDelivery is built each time
    // unless the binding is scoped elsewhere. The CursorSessionStore provider has the same type as
    // the one taken by CursorConnectionViewModel_Factory, so whether the two share one store
    // depends on how that provider is scoped.
    return newInstance(apiProvider.get(), storeProvider.get(), prefsProvider.get(), keyStoreProvider.get(), voiceDaoProvider.get(), accountsProvider.get(), networkProvider.get());
  }

  public static CursorReliableDelivery_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<CursorSessionStore> storeProvider, Provider<PreferencesManager> prefsProvider,
      Provider<E2EKeyStore> keyStoreProvider, Provider<VoiceRecordingDao> voiceDaoProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<NetworkMonitor> networkProvider) {
    return new CursorReliableDelivery_Factory(apiProvider, storeProvider, prefsProvider, keyStoreProvider, voiceDaoProvider, accountsProvider, networkProvider);
  }

  /**
   * A static path for callers that already hold the dependencies. The parameter order follows the
   * fields and must match the CursorReliableDelivery constructor.
   */
  public static CursorReliableDelivery newInstance(QuanemexCloudAPI api, CursorSessionStore store,
      PreferencesManager prefs, E2EKeyStore keyStore, VoiceRecordingDao voiceDao,
      AccountSubscriptionStore accounts, NetworkMonitor network) {
    return new CursorReliableDelivery(api, store, prefs, keyStore, voiceDao, accounts, network);
  }
}
