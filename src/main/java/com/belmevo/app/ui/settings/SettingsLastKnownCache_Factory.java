/*
 * Builds SettingsLastKnownCache from an injected Context. create() keeps the Context provider, and
 * each get() fetches a Context and constructs a cache through newInstance.
 */
package com.belmevo.app.ui.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsLastKnownCache_Factory implements Factory<SettingsLastKnownCache> {
  private final Provider<Context> contextProvider;

  private SettingsLastKnownCache_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public SettingsLastKnownCache get() {
    // Each call constructs a new cache; this factory keeps no instance of its own.
    return newInstance(contextProvider.get());
  }

  public static SettingsLastKnownCache_Factory create(Provider<Context> contextProvider) {
    return new SettingsLastKnownCache_Factory(contextProvider);
  }

  public static SettingsLastKnownCache newInstance(Context context) {
    return new SettingsLastKnownCache(context);
  }
}
