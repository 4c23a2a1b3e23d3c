package com.belmevo.app.ui.cc;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class CCSessionViewModel_HiltModules {
  private CCSessionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds the view model to the ViewModel map, keyed by its class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CCSessionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CCSessionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Registers the class as a key; the true value carries no further meaning.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CCSessionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
