/*
 * Registers RemoteSettingsViewModel under one class key in two maps. BindsModule puts the view
 * model into the ViewModel map. KeyModule adds a constant true entry to the key set so the class
 * is listed there.
 */
package com.belmevo.app.ui.remote;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class RemoteSettingsViewModel_HiltModules {
  private RemoteSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RemoteSettingsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RemoteSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The returned value is always true; the key-set entry is significant only for its class key.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RemoteSettingsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
