/*
 * Registers NotificationsSectionViewModel with Hilt's view-model map under a lazy class key.
 * BindsModule maps that key to the ViewModel binding. KeyModule adds the same key to the key set,
 * which lists the view models that can be injected.
 */
package com.belmevo.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class NotificationsSectionViewModel_HiltModules {
  private NotificationsSectionViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NotificationsSectionViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(NotificationsSectionViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NotificationsSectionViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is only a marker; what counts is that the key is present in the set.
      return true;
    }
  }
}
