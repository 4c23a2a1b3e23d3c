/*
 * Registers AgentPresenceViewModel with Hilt's view model lookup through two Dagger modules that
 * share the same lazy class key.
 */
package com.belmevo.app.ui.components;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

/**
 * Hilt bindings that register AgentPresenceViewModel in the view model map.
 */
public final class AgentPresenceViewModel_HiltModules {
  private AgentPresenceViewModel_HiltModules() {
  }

  /**
   * Binds maps the view model's class key to its instance so that Hilt's view model factory can
   * build it on request.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AgentPresenceViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AgentPresenceViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The KeySet entry records that the key exists, and its true value serves only as a marker.
     */
    @Provides
    @IntoMap
    @LazyClassKey(AgentPresenceViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
