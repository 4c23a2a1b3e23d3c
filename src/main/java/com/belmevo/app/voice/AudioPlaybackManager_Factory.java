/*
 * Builds AudioPlaybackManager from a Context, the WebSocket manager and the cloud API. get
 * resolves the Context and WebSocket manager eagerly. The cloud API is wrapped in a Dagger Lazy,
 * so it is only obtained when the manager first calls get on it.
 */
package com.belmevo.app.voice;

import android.content.Context;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioPlaybackManager_Factory implements Factory<AudioPlaybackManager> {
  private final Provider<Context> contextProvider;

  private final Provider<UnifiedWSManager> wsManagerProvider;

  private final Provider<QuanemexCloudAPI> cloudApiProvider;

  private AudioPlaybackManager_Factory(Provider<Context> contextProvider,
      Provider<UnifiedWSManager> wsManagerProvider, Provider<QuanemexCloudAPI> cloudApiProvider) {
    this.contextProvider = contextProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.cloudApiProvider = cloudApiProvider;
  }

  @Override
  public AudioPlaybackManager get() {
    // DoubleCheck.lazy calls the provider at most once per Lazy and returns that same value
    // afterwards. Each get here makes a fresh Lazy, so separate managers do not share the cached
    // value unless the binding itself is scoped.
    return newInstance(contextProvider.get(), wsManagerProvider.get(), DoubleCheck.lazy(cloudApiProvider));
  }

  public static AudioPlaybackManager_Factory create(Provider<Context> contextProvider,
      Provider<UnifiedWSManager> wsManagerProvider, Provider<QuanemexCloudAPI> cloudApiProvider) {
    return new AudioPlaybackManager_Factory(contextProvider, wsManagerProvider, cloudApiProvider);
  }

  public static AudioPlaybackManager newInstance(Context context, UnifiedWSManager wsManager,
      Lazy<QuanemexCloudAPI> cloudApi) {
    return new AudioPlaybackManager(context, wsManager, cloudApi);
  }
}
