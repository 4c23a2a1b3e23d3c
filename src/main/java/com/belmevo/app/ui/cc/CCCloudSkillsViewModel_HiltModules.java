/*
 * Registers CCCloudSkillsViewModel with Hilt's view model lookup through two Dagger modules keyed
 * by the same lazy class key. BindsModule maps the key to the view model as a ViewModel. KeyModule
 * maps the same key to a flag in the @HiltViewModelMap.KeySet set.
 */
package com.belmevo.app.ui.cc;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class CCCloudSkillsViewModel_HiltModules {
  private CCCloudSkillsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CCCloudSkillsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CCCloudSkillsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CCCloudSkillsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence matters; the value is a fixed marker.
      return true;
    }
  }
}
