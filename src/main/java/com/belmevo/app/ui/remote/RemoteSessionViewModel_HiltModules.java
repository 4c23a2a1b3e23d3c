/*
 * Registers RemoteSessionViewModel through two map contributions that share one class key.
 * BindsModule binds the view model into the ViewModel map. KeyModule contributes a constant true
 * value to the key set under the same key.
 */
package com.belmevo.app.ui.remote;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class RemoteSessionViewModel_HiltModules {
  private RemoteSessionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RemoteSessionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RemoteSessionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always returns true; the key-set entry matters for its key, not its value.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RemoteSessionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
