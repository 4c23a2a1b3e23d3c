/*
 * Dagger factory that builds a TtsManager from an Android Context and the Supabase auth client.
 * create() only stores the two providers, so neither is resolved until get() runs.
 */
package com.belmevo.app.audio;

import android.content.Context;

import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TtsManager_Factory implements Factory<TtsManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseAuth> authProvider;

  private TtsManager_Factory(Provider<Context> contextProvider, Provider<SupabaseAuth> authProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
  }

  @Override
  public TtsManager get() {
    // The Context is resolved first, then auth, in the constructor's order. Each call returns a
    // new TtsManager.
    return newInstance(contextProvider.get(), authProvider.get());
  }

  public static TtsManager_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseAuth> authProvider) {
    return new TtsManager_Factory(contextProvider, authProvider);
  }

  public static TtsManager newInstance(Context context, SupabaseAuth auth) {
    return new TtsManager(context, auth);
  }
}
