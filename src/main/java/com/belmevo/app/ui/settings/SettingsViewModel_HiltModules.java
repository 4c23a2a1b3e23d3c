/*
 * Registers SettingsViewModel for Hilt's view model lookup: one module binds the instance into a
 * class-keyed map, the other marks that key as present.
 */
package com.belmevo.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class SettingsViewModel_HiltModules {
    /**
     * Private so the holder is never instantiated; it only groups the two modules.
     */
    private SettingsViewModel_HiltModules() {
    }

    @dagger.Module
    public abstract static class BindsModule {
        private BindsModule() {
        }

        @Binds
        @LazyClassKey(SettingsViewModel.class)
        @IntoMap
        @HiltViewModelMap
        public abstract ViewModel binds(SettingsViewModel vm);
    }

    @dagger.Module
    public static final class KeyModule {
        private KeyModule() {
        }

        @Provides
        @IntoMap
        @LazyClassKey(SettingsViewModel.class)
        @HiltViewModelMap.KeySet
        public static boolean provide() {
            // The value is only a marker; what counts is the key's presence in the key set.
            return true;
        }
    }
}
