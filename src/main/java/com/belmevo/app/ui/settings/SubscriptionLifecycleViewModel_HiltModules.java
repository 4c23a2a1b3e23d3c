/*
 * Registers SubscriptionLifecycleViewModel for Hilt's view model lookup: one module binds it into
 * a class-keyed map, the other marks its key as present.
 */
package com.belmevo.app.ui.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.LazyClassKey;

public final class SubscriptionLifecycleViewModel_HiltModules {
    private SubscriptionLifecycleViewModel_HiltModules() {
    }

    @dagger.Module
    public abstract static class BindsModule {
        private BindsModule() {
        }

        @Binds
        @LazyClassKey(SubscriptionLifecycleViewModel.class)
        @IntoMap
        @HiltViewModelMap
        public abstract ViewModel binds(SubscriptionLifecycleViewModel vm);
    }

    @dagger.Module
    public static final class KeyModule {
        private KeyModule() {
        }

        @Provides
        @IntoMap
        @LazyClassKey(SubscriptionLifecycleViewModel.class)
        @HiltViewModelMap.KeySet
        public static boolean provide() {
            // The value is only a marker; what counts is the key's presence in the key set.
            return true;
        }
    }
}
