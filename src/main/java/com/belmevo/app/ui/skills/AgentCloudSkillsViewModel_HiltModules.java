/*
 * Registers AgentCloudSkillsViewModel with Hilt's view model lookup through two Dagger modules.
 * BindsModule adds the view model to the ViewModel map under its class key, and KeyModule adds the
 * same class key to the key set map.
 */
package com.belmevo.app.ui.skills;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class AgentCloudSkillsViewModel_HiltModules {
  private AgentCloudSkillsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AgentCloudSkillsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AgentCloudSkillsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AgentCloudSkillsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is only a marker. The map key is what Hilt reads.
      return true;
    }
  }
}
