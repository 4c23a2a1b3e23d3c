/*
 * Adds ComputerFocusHintViewModel to Hilt's view model maps in two Dagger modules. BindsModule
 * maps its class key to the injected instance typed as ViewModel. KeyModule adds the same class
 * key to the key-set map.
 */
package com.belmevo.app.ui.computerfocus;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class ComputerFocusHintViewModel_HiltModules {
  private ComputerFocusHintViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ComputerFocusHintViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ComputerFocusHintViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ComputerFocusHintViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // A fixed true value; only the key's presence in the key-set map is used.
      return true;
    }
  }
}
