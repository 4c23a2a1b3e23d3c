/*
 * Registers SlashCommandViewModel with Hilt's view-model maps using one lazy class key in two
 * modules. BindsModule maps the key to the view model cast as ViewModel, and KeyModule adds the
 * same key to the key set that identifies Hilt-created view models.
 */
package com.belmevo.app.ui.cc;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class SlashCommandViewModel_HiltModules {
  private SlashCommandViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SlashCommandViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(SlashCommandViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The boolean value is ignored; listing the key here is what marks the class.
     */
    @Provides
    @IntoMap
    @LazyClassKey(SlashCommandViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
