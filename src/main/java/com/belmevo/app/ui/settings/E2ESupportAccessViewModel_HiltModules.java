/*
 * Registers E2ESupportAccessViewModel with Hilt's ViewModel support through two Dagger modules.
 * BindsModule places the injected instance in the HiltViewModelMap-qualified ViewModel map.
 * KeyModule places true in the key set under the same lazy class key, so Hilt knows it can build
 * this class.
 */
package com.belmevo.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class E2ESupportAccessViewModel_HiltModules {
  private E2ESupportAccessViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(E2ESupportAccessViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(E2ESupportAccessViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(E2ESupportAccessViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
