/*
 * Registers ConsoleInboxViewModel in Hilt's view-model maps through two Dagger modules that use
 * the same lazy class key. BindsModule exposes the injected instance as a ViewModel, and KeyModule
 * puts the class into the key set. The holder and both modules have private constructors, so none
 * can be created from outside.
 */
package com.belmevo.app.ui.nextingtasks;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class ConsoleInboxViewModel_HiltModules {
  private ConsoleInboxViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ConsoleInboxViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ConsoleInboxViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ConsoleInboxViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
