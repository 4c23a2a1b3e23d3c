/*
 * Registers TwoFactorStatusViewModel with Hilt through two Dagger modules that share a
 * LazyClassKey on that class. BindsModule maps the key to the view-model as a ViewModel in the
 * HiltViewModelMap. KeyModule adds the same key to the map's key set.
 */
package com.belmevo.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class TwoFactorStatusViewModel_HiltModules {
  private TwoFactorStatusViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TwoFactorStatusViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TwoFactorStatusViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TwoFactorStatusViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key matters in a key set, so the constant true just marks the entry as present.
      return true;
    }
  }
}
