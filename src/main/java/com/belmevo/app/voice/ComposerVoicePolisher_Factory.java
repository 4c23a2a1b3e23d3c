/*
 * Builds ComposerVoicePolisher from a Context, a StreamingVoiceManager, the cloud API and the
 * account subscription store. create records the four providers. get resolves each in declaration
 * order and hands them to newInstance, which passes them to the constructor unchanged.
 */
package com.belmevo.app.voice;

import android.content.Context;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ComposerVoicePolisher_Factory implements Factory<ComposerVoicePolisher> {
  private final Provider<Context> contextProvider;

  /**
   * get calls this provider every time, so how many StreamingVoiceManager instances exist depends
   * on how that binding is scoped, not on this factory.
   */
  private final Provider<StreamingVoiceManager> streamingVoiceProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private ComposerVoicePolisher_Factory(Provider<Context> contextProvider,
      Provider<StreamingVoiceManager> streamingVoiceProvider, Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    this.contextProvider = contextProvider;
    this.streamingVoiceProvider = streamingVoiceProvider;
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
  }

  @Override
  public ComposerVoicePolisher get() {
    // Each call yields a new polisher. Unlike AudioPlaybackManager_Factory, nothing is deferred,
    // so all four dependencies exist before the constructor runs.
    return newInstance(contextProvider.get(), streamingVoiceProvider.get(), apiProvider.get(), accountsProvider.get());
  }

  public static ComposerVoicePolisher_Factory create(Provider<Context> contextProvider,
      Provider<StreamingVoiceManager> streamingVoiceProvider, Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider) {
    return new ComposerVoicePolisher_Factory(contextProvider, streamingVoiceProvider, apiProvider, accountsProvider);
  }

  public static ComposerVoicePolisher newInstance(Context context,
      StreamingVoiceManager streamingVoice, QuanemexCloudAPI api, AccountSubscriptionStore accounts) {
    return new ComposerVoicePolisher(context, streamingVoice, api, accounts);
  }
}
