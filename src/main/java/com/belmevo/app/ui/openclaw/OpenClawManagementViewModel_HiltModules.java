/*
 * Registers OpenClawManagementViewModel with Hilt's view-model maps through two Dagger modules:
 * BindsModule maps the class key to the instance typed as ViewModel, and KeyModule puts the same
 * key, with the value true, into the key set.
 */
package com.belmevo.app.ui.openclaw;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class OpenClawManagementViewModel_HiltModules {
  /**
   * Private constructors stop these holder classes from being instantiated; only their annotations
   * and static members are used.
   */
  private OpenClawManagementViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(OpenClawManagementViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(OpenClawManagementViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(OpenClawManagementViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
