/*
 * Dagger factory for OfflineFileStt. create() stores the Context provider, and each get() resolves
 * that Context and passes it to newInstance(), which returns a new recognizer.
 */
package com.belmevo.app.audio;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OfflineFileStt_Factory implements Factory<OfflineFileStt> {
  private final Provider<Context> contextProvider;

  private OfflineFileStt_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public OfflineFileStt get() {
    return newInstance(contextProvider.get());
  }

  public static OfflineFileStt_Factory create(Provider<Context> contextProvider) {
    return new OfflineFileStt_Factory(contextProvider);
  }

  public static OfflineFileStt newInstance(Context context) {
    return new OfflineFileStt(context);
  }
}
