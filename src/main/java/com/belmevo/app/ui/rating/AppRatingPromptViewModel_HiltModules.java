/*
 * Registers AppRatingPromptViewModel with Hilt's view-model maps through two modules: BindsModule
 * maps its class key to the instance typed as ViewModel, and KeyModule puts the same key, with the
 * value true, into the key set.
 */
package com.belmevo.app.ui.rating;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class AppRatingPromptViewModel_HiltModules {
  private AppRatingPromptViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * An abstract binds method needs no body, because Dagger reuses the existing binding for its
     * parameter type.
     */
    @Binds
    @IntoMap
    @LazyClassKey(AppRatingPromptViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(AppRatingPromptViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(AppRatingPromptViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
