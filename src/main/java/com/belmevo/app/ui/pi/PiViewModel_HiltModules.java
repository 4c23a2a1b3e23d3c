/*
 * Registers PiViewModel with Hilt's view-model maps: BindsModule maps the PiViewModel class key to
 * the instance typed as ViewModel, and KeyModule adds the same key, with the value true, to the
 * key set.
 */
package com.belmevo.app.ui.pi;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class PiViewModel_HiltModules {
  private PiViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PiViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PiViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PiViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
