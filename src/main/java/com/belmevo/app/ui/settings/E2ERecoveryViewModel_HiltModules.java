/*
 * Registers E2ERecoveryViewModel with Hilt's ViewModel support. BindsModule puts the injected
 * instance into the HiltViewModelMap-qualified ViewModel map. KeyModule records true in the key
 * set that names Hilt-built view models. Both modules use the same lazy class key.
 */
package com.belmevo.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class E2ERecoveryViewModel_HiltModules {
  private E2ERecoveryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(E2ERecoveryViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(E2ERecoveryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(E2ERecoveryViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
