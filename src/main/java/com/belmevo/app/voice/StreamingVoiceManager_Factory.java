/*
 * Builds StreamingVoiceManager from nine dependencies: the Android Context, Supabase
 * authentication, a streaming speech-to-text transport, an STT uploader, the dictionary store, the
 * microphone owner, account subscriptions, the voice vault and voice clip cloud sync. create
 * stores one provider for each. get resolves all nine in declaration order and passes them
 * positionally to newInstance, which forwards them unchanged to the constructor.
 */
package com.belmevo.app.voice;

import android.content.Context;

import com.belmevo.app.audio.StreamingSttTransport;
import com.belmevo.app.audio.SttUploader;
import com.belmevo.app.data.local.AccountVoiceVault;
import com.belmevo.app.data.local.DictionaryStore;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.remote.VoiceClipCloudSync;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StreamingVoiceManager_Factory implements Factory<StreamingVoiceManager> {
  private final Provider<Context> contextProvider;

  private final Provider<SupabaseAuth> authProvider;

  /**
   * Although named as a factory, this provider hands over a StreamingSttTransport value directly.
   * get resolves it once per manager built.
   */
  private final Provider<StreamingSttTransport> transportFactoryProvider;

  private final Provider<SttUploader> sttUploaderProvider;

  private final Provider<DictionaryStore> dictionaryProvider;

  /**
   * Each get resolves this provider again, so whether managers share one PhoneMicrophoneOwner
   * depends on that binding's scope.
   */
  private final Provider<PhoneMicrophoneOwner> microphoneProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<AccountVoiceVault> voiceVaultProvider;

  private final Provider<VoiceClipCloudSync> voiceSyncProvider;

  /**
   * Every parameter type is distinct, so a reordered argument fails to compile instead of silently
   * swapping values.
   */
  private StreamingVoiceManager_Factory(Provider<Context> contextProvider,
      Provider<SupabaseAuth> authProvider,
      Provider<StreamingSttTransport> transportFactoryProvider,
      Provider<SttUploader> sttUploaderProvider, Provider<DictionaryStore> dictionaryProvider,
      Provider<PhoneMicrophoneOwner> microphoneProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AccountVoiceVault> voiceVaultProvider,
      Provider<VoiceClipCloudSync> voiceSyncProvider) {
    this.contextProvider = contextProvider;
    this.authProvider = authProvider;
    this.transportFactoryProvider = transportFactoryProvider;
    this.sttUploaderProvider = sttUploaderProvider;
    this.dictionaryProvider = dictionaryProvider;
    this.microphoneProvider = microphoneProvider;
    this.accountsProvider = accountsProvider;
    this.voiceVaultProvider = voiceVaultProvider;
    this.voiceSyncProvider = voiceSyncProvider;
  }

  @Override
  public StreamingVoiceManager get() {
    // All nine providers are queried before the constructor runs. If any of them throws, no
    // manager is built and the values already obtained go unused.
    return newInstance(contextProvider.get(), authProvider.get(), transportFactoryProvider.get(), sttUploaderProvider.get(), dictionaryProvider.get(), microphoneProvider.get(), accountsProvider.get(), voiceVaultProvider.get(), voiceSyncProvider.get());
  }

  /**
   * Returns a new factory on every call, holding the given providers without checking them for
   * null.
   */
  public static StreamingVoiceManager_Factory create(Provider<Context> contextProvider,
      Provider<SupabaseAuth> authProvider,
      Provider<StreamingSttTransport> transportFactoryProvider,
      Provider<SttUploader> sttUploaderProvider, Provider<DictionaryStore> dictionaryProvider,
      Provider<PhoneMicrophoneOwner> microphoneProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AccountVoiceVault> voiceVaultProvider,
      Provider<VoiceClipCloudSync> voiceSyncProvider) {
    return new StreamingVoiceManager_Factory(contextProvider, authProvider, transportFactoryProvider, sttUploaderProvider, dictionaryProvider, microphoneProvider, accountsProvider, voiceVaultProvider, voiceSyncProvider);
  }

  /**
   * Static entry point for callers that already hold all nine dependencies, bypassing providers
   * entirely.
   */
  public static StreamingVoiceManager newInstance(Context context, SupabaseAuth auth,
      StreamingSttTransport transportFactory, SttUploader sttUploader, DictionaryStore dictionary,
      PhoneMicrophoneOwner microphone, AccountSubscriptionStore accounts,
      AccountVoiceVault voiceVault, VoiceClipCloudSync voiceSync) {
    return new StreamingVoiceManager(context, auth, transportFactory, sttUploader, dictionary, microphone, accounts, voiceVault, voiceSync);
  }
}
