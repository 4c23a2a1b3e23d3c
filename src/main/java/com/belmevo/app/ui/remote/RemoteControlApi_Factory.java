/*
 * Supplies RemoteControlApi instances built from an auth client, a preferences manager and the
 * account store. The create method only stores the three providers. None of them is asked for a
 * value until get runs, and get then asks all three in argument order.
 */
package com.belmevo.app.ui.remote;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteControlApi_Factory implements Factory<RemoteControlApi> {
  private final Provider<SupabaseAuth> authProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private RemoteControlApi_Factory(Provider<SupabaseAuth> authProvider,
      Provider<PreferencesManager> prefsProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.authProvider = authProvider;
    this.prefsProvider = prefsProvider;
    this.accountsProvider = accountsProvider;
  }

  /**
   * Builds a new RemoteControlApi on each call. If one provider throws, the providers later in the
   * argument list are never asked.
   */
  @Override
  public RemoteControlApi get() {
    return newInstance(authProvider.get(), prefsProvider.get(), accountsProvider.get());
  }

  public static RemoteControlApi_Factory create(Provider<SupabaseAuth> authProvider,
      Provider<PreferencesManager> prefsProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new RemoteControlApi_Factory(authProvider, prefsProvider, accountsProvider);
  }

  /**
   * Direct construction path that skips the providers. It is used by get and can also be used by
   * any caller that already holds the three dependencies.
   */
  public static RemoteControlApi newInstance(SupabaseAuth auth, PreferencesManager prefs,
      AccountSubscriptionStore accounts) {
    return new RemoteControlApi(auth, prefs, accounts);
  }
}
