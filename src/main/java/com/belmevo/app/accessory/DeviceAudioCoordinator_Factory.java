/*
 * Dagger factory that joins an accessory manager, an intent router and a voice-capture manager
 * into a DeviceAudioCoordinator. create() keeps the three providers, and each get() resolves all
 * three before calling newInstance().
 */
package com.belmevo.app.accessory;

import com.belmevo.app.voice.VoiceCaptureManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceAudioCoordinator_Factory implements Factory<DeviceAudioCoordinator> {
  private final Provider<QuanemexAccessoryManager> managerProvider;

  private final Provider<AccessoryIntentRouter> intentRouterProvider;

  private final Provider<VoiceCaptureManager> voiceCaptureProvider;

  private DeviceAudioCoordinator_Factory(Provider<QuanemexAccessoryManager> managerProvider,
      Provider<AccessoryIntentRouter> intentRouterProvider,
      Provider<VoiceCaptureManager> voiceCaptureProvider) {
    this.managerProvider = managerProvider;
    this.intentRouterProvider = intentRouterProvider;
    this.voiceCaptureProvider = voiceCaptureProvider;
  }

  @Override
  public DeviceAudioCoordinator get() {
    // Each call returns a new coordinator. Whether its manager, router and voice capture are
    // shared with other objects depends on what the providers return, not on this factory.
    return newInstance(managerProvider.get(), intentRouterProvider.get(), voiceCaptureProvider.get());
  }

  public static DeviceAudioCoordinator_Factory create(
      Provider<QuanemexAccessoryManager> managerProvider,
      Provider<AccessoryIntentRouter> intentRouterProvider,
      Provider<VoiceCaptureManager> voiceCaptureProvider) {
    return new DeviceAudioCoordinator_Factory(managerProvider, intentRouterProvider, voiceCaptureProvider);
  }

  public static DeviceAudioCoordinator newInstance(QuanemexAccessoryManager manager,
      AccessoryIntentRouter intentRouter, VoiceCaptureManager voiceCapture) {
    // Argument order must match the coordinator's constructor: manager, intent router, voice
    // capture.
    return new DeviceAudioCoordinator(manager, intentRouter, voiceCapture);
  }
}
