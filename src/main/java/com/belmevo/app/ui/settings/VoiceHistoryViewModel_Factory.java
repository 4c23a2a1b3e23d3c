/*
 * Builds VoiceHistoryViewModel objects for Dagger from seven providers. They cover local voice
 * storage, capture, playback, the cloud API, the subscription store, the voice vault and the clip
 * sync. The static create method stores the providers in a factory. Each get call pulls one value
 * from every provider and passes them to newInstance, which calls the constructor directly. The
 * constructor, create and newInstance all take the dependencies in the same order. Adding or
 * removing a dependency means changing the fields, all three parameter lists and both argument
 * lists together.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.data.local.AccountVoiceVault;
import com.belmevo.app.data.local.VoiceRecordingDao;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.VoiceClipCloudSync;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.voice.AudioPlaybackManager;
import com.belmevo.app.voice.VoiceCaptureManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VoiceHistoryViewModel_Factory implements Factory<VoiceHistoryViewModel> {
  /**
   * The seven provider fields are set once in the constructor and read on every get call; they are
   * never replaced.
   */
  private final Provider<VoiceRecordingDao> voiceDaoProvider;

  private final Provider<VoiceCaptureManager> voiceCaptureProvider;

  private final Provider<AudioPlaybackManager> audioPlaybackProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<AccountVoiceVault> vaultProvider;

  private final Provider<VoiceClipCloudSync> syncProvider;

  /**
   * The constructor is private, so create is the only way to obtain a factory.
   */
  private VoiceHistoryViewModel_Factory(Provider<VoiceRecordingDao> voiceDaoProvider,
      Provider<VoiceCaptureManager> voiceCaptureProvider,
      Provider<AudioPlaybackManager> audioPlaybackProvider, Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AccountVoiceVault> vaultProvider, Provider<VoiceClipCloudSync> syncProvider) {
    this.voiceDaoProvider = voiceDaoProvider;
    this.voiceCaptureProvider = voiceCaptureProvider;
    this.audioPlaybackProvider = audioPlaybackProvider;
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.vaultProvider = vaultProvider;
    this.syncProvider = syncProvider;
  }

  @Override
  public VoiceHistoryViewModel get() {
    // Values are fetched in constructor order, and each call queries every provider again. Whether
    // the view-model receives shared or fresh dependencies therefore depends on how each type is
    // bound elsewhere. A provider that throws stops the build before the constructor runs.
    return newInstance(voiceDaoProvider.get(), voiceCaptureProvider.get(), audioPlaybackProvider.get(), apiProvider.get(), accountsProvider.get(), vaultProvider.get(), syncProvider.get());
  }

  public static VoiceHistoryViewModel_Factory create(
      Provider<VoiceRecordingDao> voiceDaoProvider,
      Provider<VoiceCaptureManager> voiceCaptureProvider,
      Provider<AudioPlaybackManager> audioPlaybackProvider, Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AccountVoiceVault> vaultProvider, Provider<VoiceClipCloudSync> syncProvider) {
    return new VoiceHistoryViewModel_Factory(voiceDaoProvider, voiceCaptureProvider, audioPlaybackProvider, apiProvider, accountsProvider, vaultProvider, syncProvider);
  }

  /**
   * Lets callers that already hold all seven dependencies build the view-model without going
   * through providers. The argument order here must match the constructor's.
   */
  public static VoiceHistoryViewModel newInstance(VoiceRecordingDao voiceDao,
      VoiceCaptureManager voiceCapture, AudioPlaybackManager audioPlayback, QuanemexCloudAPI api,
      AccountSubscriptionStore accounts, AccountVoiceVault vault, VoiceClipCloudSync sync) {
    return new VoiceHistoryViewModel(voiceDao, voiceCapture, audioPlayback, api, accounts, vault, sync);
  }
}
