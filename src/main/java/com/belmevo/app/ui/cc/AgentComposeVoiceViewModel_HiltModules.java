/*
 * Registers AgentComposeVoiceViewModel with Hilt's view model lookup through two Dagger modules
 * that share the same lazy class key. BindsModule puts the view model, typed as ViewModel, into
 * the @HiltViewModelMap map. KeyModule puts a flag for the same key into the matching key set.
 */
package com.belmevo.app.ui.cc;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class AgentComposeVoiceViewModel_HiltModules {
  private AgentComposeVoiceViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(AgentComposeVoiceViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AgentComposeVoiceViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AgentComposeVoiceViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is only a presence marker for the key; the key is what carries the
      // information.
      return true;
    }
  }
}
