/*
 * Registers PushNavigationViewModel with Hilt's view-model lookup through two Dagger modules keyed
 * by the same class. BindsModule puts the instance into the ViewModel map, and KeyModule adds a
 * true entry to the key set that marks the class as injectable.
 */
package com.belmevo.app.ui.navigation;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class PushNavigationViewModel_HiltModules {
  private PushNavigationViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PushNavigationViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PushNavigationViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PushNavigationViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
