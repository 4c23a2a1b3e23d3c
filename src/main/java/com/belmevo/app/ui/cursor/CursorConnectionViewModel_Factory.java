/*
 * Builds CursorConnectionViewModel objects for the dependency graph. It keeps one Provider for
 * each of the nine constructor arguments. On each get() call it asks every provider for a value
 * and passes the nine values, in a fixed order, to the view-model constructor through newInstance.
 * The constructor is private, so create() is the only way to obtain a factory. newInstance can
 * also be called on its own with ready values, which skips the providers.
 */
package com.belmevo.app.ui.cursor;

import android.content.Context;

import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.service.CursorOngoingNotifier;
import com.belmevo.app.ui.cc.AgentDisplayMode;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CursorConnectionViewModel_Factory implements Factory<CursorConnectionViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AgentDisplayMode> displayModeProvider;

  private final Provider<E2EKeyStore> keyStoreProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<CursorSessionStore> storeProvider;

  private final Provider<CursorReliableDelivery> deliveryProvider;

  private final Provider<CursorOngoingNotifier> notifierProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  /**
   * Private so that callers go through create(). The providers are stored as given and not checked
   * for null, so a null provider fails only later, when get() dereferences it.
   */
  private CursorConnectionViewModel_Factory(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<AgentDisplayMode> displayModeProvider,
      Provider<E2EKeyStore> keyStoreProvider, Provider<PreferencesManager> prefsProvider,
      Provider<CursorSessionStore> storeProvider, Provider<CursorReliableDelivery> deliveryProvider,
      Provider<CursorOngoingNotifier> notifierProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.displayModeProvider = displayModeProvider;
    this.keyStoreProvider = keyStoreProvider;
    this.prefsProvider = prefsProvider;
    this.storeProvider = storeProvider;
    this.deliveryProvider = deliveryProvider;
    this.notifierProvider = notifierProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public CursorConnectionViewModel get() {
    // Every call asks all nine providers again, in declaration order. Whether two view models
    // share a dependency therefore depends on how each provider is scoped, not on this factory,
    // which caches nothing.
    return newInstance(contextProvider.get(), apiProvider.get(), displayModeProvider.get(), keyStoreProvider.get(), prefsProvider.get(), storeProvider.get(), deliveryProvider.get(), notifierProvider.get(), accountsProvider.get());
  }

  public static CursorConnectionViewModel_Factory create(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<AgentDisplayMode> displayModeProvider,
      Provider<E2EKeyStore> keyStoreProvider, Provider<PreferencesManager> prefsProvider,
      Provider<CursorSessionStore> storeProvider, Provider<CursorReliableDelivery> deliveryProvider,
      Provider<CursorOngoingNotifier> notifierProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new CursorConnectionViewModel_Factory(contextProvider, apiProvider, displayModeProvider, keyStoreProvider, prefsProvider, storeProvider, deliveryProvider, notifierProvider, accountsProvider);
  }

  /**
   * The argument order must match the CursorConnectionViewModel constructor, because get() relies
   * on this method to build the object.
   */
  public static CursorConnectionViewModel newInstance(Context context, QuanemexCloudAPI api,
      AgentDisplayMode displayMode, E2EKeyStore keyStore, PreferencesManager prefs,
      CursorSessionStore store, CursorReliableDelivery delivery, CursorOngoingNotifier notifier,
      AccountSubscriptionStore accounts) {
    return new CursorConnectionViewModel(context, api, displayMode, keyStore, prefs, store, delivery, notifier, accounts);
  }
}
