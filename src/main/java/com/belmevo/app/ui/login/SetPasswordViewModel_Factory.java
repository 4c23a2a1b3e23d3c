/*
 * Builds SetPasswordViewModel instances for Dagger: get() pulls a SupabaseAuth from the held
 * provider and hands it to newInstance, so each call yields a new view model while the provider
 * decides whether the auth object is shared.
 */
package com.belmevo.app.ui.login;

import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SetPasswordViewModel_Factory implements Factory<SetPasswordViewModel> {
  private final Provider<SupabaseAuth> authProvider;

  private SetPasswordViewModel_Factory(Provider<SupabaseAuth> authProvider) {
    this.authProvider = authProvider;
  }

  @Override
  public SetPasswordViewModel get() {
    return newInstance(authProvider.get());
  }

  public static SetPasswordViewModel_Factory create(Provider<SupabaseAuth> authProvider) {
    return new SetPasswordViewModel_Factory(authProvider);
  }

  public static SetPasswordViewModel newInstance(SupabaseAuth auth) {
    return new SetPasswordViewModel(auth);
  }
}
