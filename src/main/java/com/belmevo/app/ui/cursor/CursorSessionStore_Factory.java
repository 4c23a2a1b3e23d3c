/*
 * Creates CursorSessionStore objects from an Android Context supplied by a single provider. get()
 * reads the provider on each call and passes the context to the constructor through newInstance.
 */
package com.belmevo.app.ui.cursor;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CursorSessionStore_Factory implements Factory<CursorSessionStore> {
  private final Provider<Context> contextProvider;

  private CursorSessionStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CursorSessionStore get() {
    // Nothing is cached here, so every get() call yields a new store.
    return newInstance(contextProvider.get());
  }

  public static CursorSessionStore_Factory create(Provider<Context> contextProvider) {
    return new CursorSessionStore_Factory(contextProvider);
  }

  public static CursorSessionStore newInstance(Context context) {
    return new CursorSessionStore(context);
  }
}
