/*
 * Registers SkillsViewModel with Hilt's view model lookup. BindsModule adds it to the ViewModel
 * map under its class key, and KeyModule adds that same class key to the key set map.
 */
package com.belmevo.app.ui.skills;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class SkillsViewModel_HiltModules {
  private SkillsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SkillsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SkillsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SkillsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only a marker. Hilt reads the key, not this value.
      return true;
    }
  }
}
