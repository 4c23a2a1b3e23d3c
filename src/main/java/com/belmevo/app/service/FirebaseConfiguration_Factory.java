/*
 * Creates FirebaseConfiguration objects from a Context provider. create wraps the provider, and
 * each get() resolves a Context and constructs a fresh configuration through newInstance, which
 * callers may also use directly with a Context they already hold.
 */
package com.belmevo.app.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FirebaseConfiguration_Factory implements Factory<FirebaseConfiguration> {
  private final Provider<Context> contextProvider;

  private FirebaseConfiguration_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FirebaseConfiguration get() {
    return newInstance(contextProvider.get());
  }

  public static FirebaseConfiguration_Factory create(Provider<Context> contextProvider) {
    return new FirebaseConfiguration_Factory(contextProvider);
  }

  public static FirebaseConfiguration newInstance(Context context) {
    return new FirebaseConfiguration(context);
  }
}
