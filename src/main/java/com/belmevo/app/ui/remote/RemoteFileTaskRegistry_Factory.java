/*
 * Creates RemoteFileTaskRegistry objects from a Context held behind a provider. The create method
 * wraps the provider, and each get call builds a new registry from whatever context the provider
 * returns at that moment.
 */
package com.belmevo.app.ui.remote;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteFileTaskRegistry_Factory implements Factory<RemoteFileTaskRegistry> {
  private final Provider<Context> contextProvider;

  private RemoteFileTaskRegistry_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RemoteFileTaskRegistry get() {
    return newInstance(contextProvider.get());
  }

  public static RemoteFileTaskRegistry_Factory create(Provider<Context> contextProvider) {
    return new RemoteFileTaskRegistry_Factory(contextProvider);
  }

  public static RemoteFileTaskRegistry newInstance(Context context) {
    return new RemoteFileTaskRegistry(context);
  }
}
