/*
 * Adds CronViewModel to Hilt's view model maps in two Dagger modules. BindsModule maps the class
 * key to the injected instance as a ViewModel, and KeyModule puts the same key into the key-set
 * map.
 */
package com.belmevo.app.ui.cron;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class CronViewModel_HiltModules {
  private CronViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CronViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CronViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CronViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // A constant true; the key being present is what counts.
      return true;
    }
  }
}
