/*
 * Registers SecurityEventViewModel with Hilt's view-model map under a lazy class key. BindsModule
 * maps that key to the ViewModel binding. KeyModule adds the same key to the key set of view
 * models that can be injected.
 */
package com.belmevo.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class SecurityEventViewModel_HiltModules {
  private SecurityEventViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SecurityEventViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SecurityEventViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SecurityEventViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is only a marker; what counts is that the key is present in the set.
      return true;
    }
  }
}
