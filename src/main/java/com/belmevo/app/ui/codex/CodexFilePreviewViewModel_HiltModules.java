/*
 * Registers CodexFilePreviewViewModel with Hilt's view model multibindings through two modules
 * keyed by the same class. BindsModule supplies the instance as a ViewModel, and KeyModule adds
 * the class key to the key set.
 */
package com.belmevo.app.ui.codex;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class CodexFilePreviewViewModel_HiltModules {
  private CodexFilePreviewViewModel_HiltModules() { }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() { }

    /**
     * The concrete view model is bound as a map value typed ViewModel, so the abstract method
     * needs no body.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CodexFilePreviewViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CodexFilePreviewViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() { }

    @Provides
    @IntoMap
    @LazyClassKey(CodexFilePreviewViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value is always true, so only the entry's class key tells the entries apart.
      return true;
    }
  }
}
