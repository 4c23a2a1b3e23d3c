package com.belmevo.app.ring;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

/**
 * Modules that bind {@link RingViewModel} into the view model map.
 */
public final class RingViewModel_HiltModules {
  private RingViewModel_HiltModules() {
  }

  /**
   * Binds {@link RingViewModel} as a {@link ViewModel} under its class key.
   */
  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The map key is resolved by class name string. Renaming or moving RingViewModel must keep
     * both lazy key classes in step.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RingViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RingViewModel vm);
  }

  /**
   * Provides the map key entry for {@link RingViewModel}.
   */
  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The value is always true, so entries are told apart only by which keys are present.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RingViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
