/*
 * Dagger factory for AccessoryIntentRouter. create() only stores the four providers, and get()
 * resolves each of them at call time and passes the results to newInstance(), which calls the
 * router's constructor.
 */
package com.belmevo.app.accessory;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AccessoryIntentRouter_Factory implements Factory<AccessoryIntentRouter> {
  private final Provider<AgentDisplayMode> displayModeProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<UnifiedWSManager> socketProvider;

  /**
   * Private, so providers arrive only through create(), and none of them is resolved while the
   * factory is built.
   */
  private AccessoryIntentRouter_Factory(Provider<AgentDisplayMode> displayModeProvider,
      Provider<PreferencesManager> preferencesProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<UnifiedWSManager> socketProvider) {
    this.displayModeProvider = displayModeProvider;
    this.preferencesProvider = preferencesProvider;
    this.accountsProvider = accountsProvider;
    this.socketProvider = socketProvider;
  }

  @Override
  public AccessoryIntentRouter get() {
    // Arguments go in constructor order: display mode, preferences, accounts, socket. Each call
    // builds a new router, even if a provider returns a shared object.
    return newInstance(displayModeProvider.get(), preferencesProvider.get(), accountsProvider.get(), socketProvider.get());
  }

  public static AccessoryIntentRouter_Factory create(
      Provider<AgentDisplayMode> displayModeProvider,
      Provider<PreferencesManager> preferencesProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<UnifiedWSManager> socketProvider) {
    return new AccessoryIntentRouter_Factory(displayModeProvider, preferencesProvider, accountsProvider, socketProvider);
  }

  /**
   * Builds a router straight from dependencies the caller already holds, without any provider.
   */
  public static AccessoryIntentRouter newInstance(AgentDisplayMode displayMode,
      PreferencesManager preferences, AccountSubscriptionStore accounts, UnifiedWSManager socket) {
    return new AccessoryIntentRouter(displayMode, preferences, accounts, socket);
  }
}
