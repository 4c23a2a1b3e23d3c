/*
 * Registers KimiViewModel with Hilt's view model lookup. BindsModule puts the view model into a
 * map keyed by its class, and KeyModule adds the same key to the key-set map that marks the class
 * as injectable.
 */
package com.belmevo.app.ui.kimi;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class KimiViewModel_HiltModules {
  private KimiViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(KimiViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(KimiViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(KimiViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is only a marker; what counts is that the class key is present.
      return true;
    }
  }
}
