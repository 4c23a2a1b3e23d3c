/*
 * Registers CursorConnectionViewModel in Hilt's view-model maps. BindsModule maps the class key to
 * the instance, typed as ViewModel. KeyModule puts the same class key into the key set, which
 * marks the class as an injectable view model.
 */
package com.belmevo.app.ui.cursor;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class CursorConnectionViewModel_HiltModules {
  private CursorConnectionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CursorConnectionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CursorConnectionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CursorConnectionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is only a presence marker; the key-set entry is what counts, and the value is
      // always true.
      return true;
    }
  }
}
