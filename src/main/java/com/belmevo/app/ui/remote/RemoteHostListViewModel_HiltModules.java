/*
 * Registers RemoteHostListViewModel through two map contributions keyed by the same class.
 * BindsModule places the view model into the ViewModel map. KeyModule adds a constant true entry
 * to the key set, which marks the class as present.
 */
package com.belmevo.app.ui.remote;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class RemoteHostListViewModel_HiltModules {
  private RemoteHostListViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RemoteHostListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RemoteHostListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true; only the presence of this class key in the key set carries
     * meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RemoteHostListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
