package com.belmevo.app.ui.dsh;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

/**
 * Registers DshViewModel in Hilt's view-model maps. BindsModule maps the class key to the
 * instance, typed as ViewModel. KeyModule adds the same key to the key set, which marks the class
 * as injectable.
 */
public final class DshViewModel_HiltModules {
  private DshViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DshViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(DshViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DshViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of the key matters; the value is always true.
      return true;
    }
  }
}
