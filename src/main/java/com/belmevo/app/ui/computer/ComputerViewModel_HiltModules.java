/*
 * Adds ComputerViewModel to Hilt's view model maps through two Dagger modules. BindsModule maps
 * the class key to the injected instance as a ViewModel, and KeyModule puts the same class key
 * into the key-set map with a true value.
 */
package com.belmevo.app.ui.computer;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class ComputerViewModel_HiltModules {
  private ComputerViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ComputerViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ComputerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ComputerViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value never changes; the entry exists only so the class key appears in the key set.
      return true;
    }
  }
}
