/*
 * Registers DebugLogViewModel with Hilt's ViewModel machinery. BindsModule maps the injected
 * instance into the HiltViewModelMap-qualified ViewModel map under a lazy class key. KeyModule
 * places true under the same key in the key set, which lists the classes Hilt can build.
 */
package com.belmevo.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class DebugLogViewModel_HiltModules {
  private DebugLogViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DebugLogViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(DebugLogViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DebugLogViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
