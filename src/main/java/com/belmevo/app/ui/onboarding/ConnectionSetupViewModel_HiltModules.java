/*
 * Registers ConnectionSetupViewModel with Hilt through two Dagger modules keyed by the same lazy
 * class key. BindsModule places the injected instance in the view-model map as a ViewModel.
 * KeyModule lists the class in the key set with the constant value true.
 */
package com.belmevo.app.ui.onboarding;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class ConnectionSetupViewModel_HiltModules {
  private ConnectionSetupViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ConnectionSetupViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ConnectionSetupViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConnectionSetupViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
