/*
 * Registers the chat view model with Hilt's view model map in two ways. BindsModule maps its class
 * key to the instance as a ViewModel. KeyModule adds the same class key with the value true to the
 * key set marking it injectable.
 */
package com.belmevo.app.ui.grok;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class GrokChatViewModel_HiltModules {
  private GrokChatViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @IntoMap
    @LazyClassKey(GrokChatViewModel.class)
    @Binds
    @HiltViewModelMap
    public abstract ViewModel binds(GrokChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @IntoMap
    @LazyClassKey(GrokChatViewModel.class)
    @Provides
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
