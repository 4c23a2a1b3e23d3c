/*
 * Creates AndroidSpeechRecognizerFallback from a Context provider. create wraps the provider, and
 * each get reads a Context from it and passes it to newInstance, which calls the constructor.
 */
package com.belmevo.app.voice;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidSpeechRecognizerFallback_Factory implements Factory<AndroidSpeechRecognizerFallback> {
  private final Provider<Context> contextProvider;

  private AndroidSpeechRecognizerFallback_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidSpeechRecognizerFallback get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Each call returns a new factory object. Nothing is cached here.
   */
  public static AndroidSpeechRecognizerFallback_Factory create(
      Provider<Context> contextProvider) {
    return new AndroidSpeechRecognizerFallback_Factory(contextProvider);
  }

  public static AndroidSpeechRecognizerFallback newInstance(Context context) {
    return new AndroidSpeechRecognizerFallback(context);
  }
}
