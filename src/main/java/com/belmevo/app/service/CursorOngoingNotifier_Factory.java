/*
 * Produces CursorOngoingNotifier instances from one Context provider. get() resolves the Context
 * and delegates to newInstance, which calls the constructor, so the factory holds no state beyond
 * that provider and never reuses a notifier.
 */
package com.belmevo.app.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CursorOngoingNotifier_Factory implements Factory<CursorOngoingNotifier> {
  private final Provider<Context> contextProvider;

  private CursorOngoingNotifier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CursorOngoingNotifier get() {
    return newInstance(contextProvider.get());
  }

  public static CursorOngoingNotifier_Factory create(Provider<Context> contextProvider) {
    return new CursorOngoingNotifier_Factory(contextProvider);
  }

  public static CursorOngoingNotifier newInstance(Context context) {
    return new CursorOngoingNotifier(context);
  }
}
