/*
 * Dagger factory that builds an SttUploader from the Supabase auth client and an OfflineFileStt.
 * create() only stores the two providers, and get() resolves them.
 */
package com.belmevo.app.audio;

import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SttUploader_Factory implements Factory<SttUploader> {
  private final Provider<SupabaseAuth> authProvider;

  private final Provider<OfflineFileStt> offlineProvider;

  private SttUploader_Factory(Provider<SupabaseAuth> authProvider,
      Provider<OfflineFileStt> offlineProvider) {
    this.authProvider = authProvider;
    this.offlineProvider = offlineProvider;
  }

  @Override
  public SttUploader get() {
    // Auth is resolved before the offline recognizer, matching the constructor's order. Every call
    // yields a new uploader, since nothing is cached here.
    return newInstance(authProvider.get(), offlineProvider.get());
  }

  public static SttUploader_Factory create(Provider<SupabaseAuth> authProvider,
      Provider<OfflineFileStt> offlineProvider) {
    return new SttUploader_Factory(authProvider, offlineProvider);
  }

  public static SttUploader newInstance(SupabaseAuth auth, OfflineFileStt offline) {
    return new SttUploader(auth, offline);
  }
}
