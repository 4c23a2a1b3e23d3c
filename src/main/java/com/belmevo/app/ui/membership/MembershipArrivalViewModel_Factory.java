/*
 * Builds MembershipArrivalViewModel instances from five dependency providers: the cloud API, the
 * account subscription store, the streaming and capture voice managers, and the BLE manager.
 * create() captures the providers once. Each get() resolves all five and forwards them to
 * newInstance, which calls the constructor in that fixed order.
 */
package com.belmevo.app.ui.membership;

import com.belmevo.app.ble.BleManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.voice.StreamingVoiceManager;
import com.belmevo.app.voice.VoiceCaptureManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MembershipArrivalViewModel_Factory implements Factory<MembershipArrivalViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<StreamingVoiceManager> streamingProvider;

  private final Provider<VoiceCaptureManager> voiceProvider;

  private final Provider<BleManager> bleProvider;

  /**
   * Private, so instances come only through create(); each provider is stored as given, with no
   * null check.
   */
  private MembershipArrivalViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<StreamingVoiceManager> streamingProvider, Provider<VoiceCaptureManager> voiceProvider,
      Provider<BleManager> bleProvider) {
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.streamingProvider = streamingProvider;
    this.voiceProvider = voiceProvider;
    this.bleProvider = bleProvider;
  }

  @Override
  public MembershipArrivalViewModel get() {
    // Every provider is asked on each get(), so a new view model is made per call while any
    // sharing of the dependencies stays with the providers.
    return newInstance(apiProvider.get(), accountsProvider.get(), streamingProvider.get(), voiceProvider.get(), bleProvider.get());
  }

  public static MembershipArrivalViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<StreamingVoiceManager> streamingProvider,
      Provider<VoiceCaptureManager> voiceProvider, Provider<BleManager> bleProvider) {
    return new MembershipArrivalViewModel_Factory(apiProvider, accountsProvider, streamingProvider, voiceProvider, bleProvider);
  }

  /**
   * Usable directly, without providers, when the caller already holds the five dependencies; the
   * parameter order here is the one get() relies on.
   */
  public static MembershipArrivalViewModel newInstance(QuanemexCloudAPI api,
      AccountSubscriptionStore accounts, StreamingVoiceManager streaming, VoiceCaptureManager voice,
      BleManager ble) {
    return new MembershipArrivalViewModel(api, accounts, streaming, voice, ble);
  }
}
