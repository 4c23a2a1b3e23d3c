/*
 * Creates RingViewModel from a RingManager, a PreferencesManager and the auth object. create keeps
 * three providers, and get() resolves them in that order and hands them to newInstance, which
 * calls the view model constructor.
 */
package com.belmevo.app.ring;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RingViewModel_Factory implements Factory<RingViewModel> {
  private final Provider<RingManager> ringProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<SupabaseAuth> authProvider;

  private RingViewModel_Factory(Provider<RingManager> ringProvider,
      Provider<PreferencesManager> prefsProvider, Provider<SupabaseAuth> authProvider) {
    this.ringProvider = ringProvider;
    this.prefsProvider = prefsProvider;
    this.authProvider = authProvider;
  }

  @Override
  public RingViewModel get() {
    // A new RingViewModel is built on every call. Nothing is cached here, so sharing happens only
    // at the level that retains view models.
    return newInstance(ringProvider.get(), prefsProvider.get(), authProvider.get());
  }

  public static RingViewModel_Factory create(Provider<RingManager> ringProvider,
      Provider<PreferencesManager> prefsProvider, Provider<SupabaseAuth> authProvider) {
    return new RingViewModel_Factory(ringProvider, prefsProvider, authProvider);
  }

  /**
   * The parameter order ring, prefs, auth mirrors the RingViewModel constructor.
   */
  public static RingViewModel newInstance(RingManager ring, PreferencesManager prefs,
      SupabaseAuth auth) {
    return new RingViewModel(ring, prefs, auth);
  }
}
