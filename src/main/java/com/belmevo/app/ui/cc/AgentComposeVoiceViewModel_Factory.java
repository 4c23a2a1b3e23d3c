/*
 * Builds AgentComposeVoiceViewModel instances for Dagger from a StreamingVoiceManager and a
 * ComposerVoicePolisher. create() only stores the two providers. Each get() resolves both
 * providers and hands the values to newInstance(), which calls the view model constructor
 * directly.
 */
package com.belmevo.app.ui.cc;

import com.belmevo.app.voice.ComposerVoicePolisher;
import com.belmevo.app.voice.StreamingVoiceManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentComposeVoiceViewModel_Factory implements Factory<AgentComposeVoiceViewModel> {
  private final Provider<StreamingVoiceManager> streamingVoiceProvider;

  private final Provider<ComposerVoicePolisher> polisherProvider;

  private AgentComposeVoiceViewModel_Factory(
      Provider<StreamingVoiceManager> streamingVoiceProvider,
      Provider<ComposerVoicePolisher> polisherProvider) {
    this.streamingVoiceProvider = streamingVoiceProvider;
    this.polisherProvider = polisherProvider;
  }

  @Override
  public AgentComposeVoiceViewModel get() {
    // Both providers are read on every call, streaming voice first, so every call returns a new
    // view model.
    return newInstance(streamingVoiceProvider.get(), polisherProvider.get());
  }

  public static AgentComposeVoiceViewModel_Factory create(
      Provider<StreamingVoiceManager> streamingVoiceProvider,
      Provider<ComposerVoicePolisher> polisherProvider) {
    return new AgentComposeVoiceViewModel_Factory(streamingVoiceProvider, polisherProvider);
  }

  public static AgentComposeVoiceViewModel newInstance(StreamingVoiceManager streamingVoice,
      ComposerVoicePolisher polisher) {
    return new AgentComposeVoiceViewModel(streamingVoice, polisher);
  }
}
