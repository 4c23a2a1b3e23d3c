/*
 * Registers ShareToAgentViewModel with Hilt's view-model map in two matching entries under the
 * same lazy class key. BindsModule maps the key to the view model binding, and KeyModule adds the
 * key to the key set with the value true, marking the class as injectable.
 */
package com.belmevo.app.ui.share;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class ShareToAgentViewModel_HiltModules {
  private ShareToAgentViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ShareToAgentViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ShareToAgentViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ShareToAgentViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
