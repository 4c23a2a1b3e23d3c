/*
 * Adds ConnectionGuideViewModel to Hilt's view-model maps through two Dagger modules that share
 * one lazy class key. BindsModule binds the injected object as a ViewModel in the map, and
 * KeyModule enters the class in the key set. Private constructors keep the holder and both modules
 * from being created outside.
 */
package com.belmevo.app.ui.onboarding;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class ConnectionGuideViewModel_HiltModules {
  private ConnectionGuideViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ConnectionGuideViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ConnectionGuideViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConnectionGuideViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
