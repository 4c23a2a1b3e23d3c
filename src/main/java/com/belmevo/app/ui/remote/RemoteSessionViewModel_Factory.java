/*
 * Assembles RemoteSessionViewModel from thirteen collaborators: a Context, the remote control API,
 * the QuanemexCloudAPI client, preferences, the room link, the account store, the streaming voice
 * manager, the agent display mode, the interaction memory, the file task registry, the cover
 * repository, the dictionary store and the subscription repository. The create method stores the
 * thirteen providers, and get resolves them in one fixed order before calling newInstance. Several
 * of these collaborators, such as RemoteRoomLink and RemoteControlApi, have their own factories in
 * this package, so a single get may cause those to be built as well.
 */
package com.belmevo.app.ui.remote;

import android.content.Context;

import com.belmevo.app.data.local.DictionaryStore;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.data.subscription.SubscriptionRepository;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.voice.StreamingVoiceManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RemoteSessionViewModel_Factory implements Factory<RemoteSessionViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<RemoteControlApi> controlApiProvider;

  /**
   * Supplies the QuanemexCloudAPI client, which newInstance receives under the parameter name
   * catalogApi.
   */
  private final Provider<QuanemexCloudAPI> catalogApiProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<RemoteRoomLink> roomProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  /**
   * Supplies the StreamingVoiceManager, which the view model receives as its microphone parameter.
   */
  private final Provider<StreamingVoiceManager> microphoneProvider;

  private final Provider<AgentDisplayMode> displayModeProvider;

  private final Provider<RemoteInteractionMemory> interactionMemoryProvider;

  private final Provider<RemoteFileTaskRegistry> fileTasksProvider;

  private final Provider<RemoteHostCoverRepository> coversProvider;

  private final Provider<DictionaryStore> dictionaryProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private RemoteSessionViewModel_Factory(Provider<Context> contextProvider,
      Provider<RemoteControlApi> controlApiProvider, Provider<QuanemexCloudAPI> catalogApiProvider,
      Provider<PreferencesManager> preferencesProvider, Provider<RemoteRoomLink> roomProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<StreamingVoiceManager> microphoneProvider,
      Provider<AgentDisplayMode> displayModeProvider,
      Provider<RemoteInteractionMemory> interactionMemoryProvider,
      Provider<RemoteFileTaskRegistry> fileTasksProvider,
      Provider<RemoteHostCoverRepository> coversProvider,
      Provider<DictionaryStore> dictionaryProvider,
      Provider<SubscriptionRepository> subscriptionsProvider) {
    this.contextProvider = contextProvider;
    this.controlApiProvider = controlApiProvider;
    this.catalogApiProvider = catalogApiProvider;
    this.preferencesProvider = preferencesProvider;
    this.roomProvider = roomProvider;
    this.accountsProvider = accountsProvider;
    this.microphoneProvider = microphoneProvider;
    this.displayModeProvider = displayModeProvider;
    this.interactionMemoryProvider = interactionMemoryProvider;
    this.fileTasksProvider = fileTasksProvider;
    this.coversProvider = coversProvider;
    this.dictionaryProvider = dictionaryProvider;
    this.subscriptionsProvider = subscriptionsProvider;
  }

  /**
   * Resolves all thirteen providers on every call, in the written left-to-right order, and builds
   * a new view model from them. All arguments are evaluated before the constructor runs, so an
   * exception from any one provider means no view model is created and no later provider is asked.
   */
  @Override
  public RemoteSessionViewModel get() {
    return newInstance(contextProvider.get(), controlApiProvider.get(), catalogApiProvider.get(), preferencesProvider.get(), roomProvider.get(), accountsProvider.get(), microphoneProvider.get(), displayModeProvider.get(), interactionMemoryProvider.get(), fileTasksProvider.get(), coversProvider.get(), dictionaryProvider.get(), subscriptionsProvider.get());
  }

  /**
   * Only way for outside code to build this factory, because the constructor is private. It just
   * stores the providers, so none of them is asked for a value until get.
   */
  public static RemoteSessionViewModel_Factory create(Provider<Context> contextProvider,
      Provider<RemoteControlApi> controlApiProvider, Provider<QuanemexCloudAPI> catalogApiProvider,
      Provider<PreferencesManager> preferencesProvider, Provider<RemoteRoomLink> roomProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<StreamingVoiceManager> microphoneProvider,
      Provider<AgentDisplayMode> displayModeProvider,
      Provider<RemoteInteractionMemory> interactionMemoryProvider,
      Provider<RemoteFileTaskRegistry> fileTasksProvider,
      Provider<RemoteHostCoverRepository> coversProvider,
      Provider<DictionaryStore> dictionaryProvider,
      Provider<SubscriptionRepository> subscriptionsProvider) {
    return new RemoteSessionViewModel_Factory(contextProvider, controlApiProvider, catalogApiProvider, preferencesProvider, roomProvider, accountsProvider, microphoneProvider, displayModeProvider, interactionMemoryProvider, fileTasksProvider, coversProvider, dictionaryProvider, subscriptionsProvider);
  }

  /**
   * Calls the view model constructor with the same thirteen arguments in the same order. This lets
   * a caller that already holds every dependency skip the providers entirely.
   */
  public static RemoteSessionViewModel newInstance(Context context, RemoteControlApi controlApi,
      QuanemexCloudAPI catalogApi, PreferencesManager preferences, RemoteRoomLink room,
      AccountSubscriptionStore accounts, StreamingVoiceManager microphone,
      AgentDisplayMode displayMode, RemoteInteractionMemory interactionMemory,
      RemoteFileTaskRegistry fileTasks, RemoteHostCoverRepository covers,
      DictionaryStore dictionary, SubscriptionRepository subscriptions) {
    return new RemoteSessionViewModel(context, controlApi, catalogApi, preferences, room, accounts, microphone, displayMode, interactionMemory, fileTasks, covers, dictionary, subscriptions);
  }
}
