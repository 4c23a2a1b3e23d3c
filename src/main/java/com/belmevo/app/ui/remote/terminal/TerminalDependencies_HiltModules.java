/*
 * Registers TerminalDependencies with Hilt's ViewModel support through two Dagger modules that
 * share one lazy class key. BindsModule puts the injected instance into the ViewModel map under
 * the HiltViewModelMap qualifier. KeyModule adds a true entry to the key set that marks the class
 * as Hilt-provided.
 */
package com.belmevo.app.ui.remote.terminal;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class TerminalDependencies_HiltModules {
  private TerminalDependencies_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TerminalDependencies.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TerminalDependencies vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TerminalDependencies.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
