/*
 * Supplies RingManager instances by holding one provider per constructor dependency: Context,
 * cloud API, auth, voice capture, device feedback, speech-to-text uploader and dictionary store.
 * create captures the seven providers. get() resolves all seven and forwards them to newInstance,
 * which just invokes the RingManager constructor. The factory keeps no state beyond the providers
 * and always constructs afresh, so any sharing of one RingManager must come from how the graph
 * wraps this factory.
 */
package com.belmevo.app.ring;

import android.content.Context;

import com.belmevo.app.audio.SttUploader;
import com.belmevo.app.ble.DeviceFeedback;
import com.belmevo.app.data.local.DictionaryStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.voice.VoiceCaptureManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RingManager_Factory implements Factory<RingManager> {
  private final Provider<Context> contextProvider;

  private final Provider<QuanemexCloudAPI> cloudProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<VoiceCaptureManager> voiceProvider;

  private final Provider<DeviceFeedback> feedbackProvider;

  private final Provider<SttUploader> sttProvider;

  private final Provider<DictionaryStore> dictionaryProvider;

  private RingManager_Factory(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> cloudProvider, Provider<SupabaseAuth> authProvider,
      Provider<VoiceCaptureManager> voiceProvider, Provider<DeviceFeedback> feedbackProvider,
      Provider<SttUploader> sttProvider, Provider<DictionaryStore> dictionaryProvider) {
    this.contextProvider = contextProvider;
    this.cloudProvider = cloudProvider;
    this.authProvider = authProvider;
    this.voiceProvider = voiceProvider;
    this.feedbackProvider = feedbackProvider;
    this.sttProvider = sttProvider;
    this.dictionaryProvider = dictionaryProvider;
  }

  @Override
  public RingManager get() {
    // All seven providers are resolved before the constructor runs. A provider that throws
    // therefore aborts the build and leaves no partly built RingManager. The argument order here
    // must match newInstance and the constructor exactly.
    return newInstance(contextProvider.get(), cloudProvider.get(), authProvider.get(), voiceProvider.get(), feedbackProvider.get(), sttProvider.get(), dictionaryProvider.get());
  }

  public static RingManager_Factory create(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> cloudProvider, Provider<SupabaseAuth> authProvider,
      Provider<VoiceCaptureManager> voiceProvider, Provider<DeviceFeedback> feedbackProvider,
      Provider<SttUploader> sttProvider, Provider<DictionaryStore> dictionaryProvider) {
    return new RingManager_Factory(contextProvider, cloudProvider, authProvider, voiceProvider, feedbackProvider, sttProvider, dictionaryProvider);
  }

  /**
   * Takes the dependencies in the RingManager constructor's order, so a caller already holding the
   * seven values can build a manager without any providers.
   */
  public static RingManager newInstance(Context context, QuanemexCloudAPI cloud, SupabaseAuth auth,
      VoiceCaptureManager voice, DeviceFeedback feedback, SttUploader stt, DictionaryStore dictionary) {
    return new RingManager(context, cloud, auth, voice, feedback, stt, dictionary);
  }
}
