/*
 * Builds the home view model from thirty injected dependencies. create wraps thirty providers in a
 * factory. Each get call asks every provider for a value in a fixed order and passes the results
 * to newInstance, which runs the view model constructor. newInstance is public and static, so a
 * caller holding ready objects can build the view model without any providers. The factory holds
 * only the thirty final provider references and no other state, so one factory can serve any
 * number of get calls.
 */
package com.belmevo.app.ui.home;

import android.content.Context;

import com.belmevo.app.accessory.DeviceAudioCoordinator;
import com.belmevo.app.audio.TtsManager;
import com.belmevo.app.ble.BleManager;
import com.belmevo.app.connection.ConnectionGate;
import com.belmevo.app.data.crypto.E2ECodec;
import com.belmevo.app.data.local.ChatMessageDao;
import com.belmevo.app.data.local.ComputerPaperCache;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.local.VoiceRecordingDao;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ring.RingManager;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.ui.cc.CCSessionListSync;
import com.belmevo.app.ui.cc.CcEntryBus;
import com.belmevo.app.ui.codex.CodexEntryBus;
import com.belmevo.app.ui.codex.CodexSessionListSync;
import com.belmevo.app.ui.dsh.DshStore;
import com.belmevo.app.ui.kimi.AntigravityStore;
import com.belmevo.app.ui.kimi.KimiStore;
import com.belmevo.app.ui.kimi.OpenCodeStore;
import com.belmevo.app.ui.pi.PiStore;
import com.belmevo.app.ui.remote.RemoteConnectionHistoryStore;
import com.belmevo.app.ui.remote.RemoteHostCoverRepository;
import com.belmevo.app.ui.skills.DeviceToolBridge;
import com.belmevo.app.voice.AudioPlaybackManager;
import com.belmevo.app.voice.VoiceCaptureManager;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  /**
   * Providers are kept rather than values, so nothing is resolved when the factory is built. Each
   * field is read once per get call, at the same position its dependency takes in the constructor
   * list.
   */
  private final Provider<UnifiedWSManager> wsManagerProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<ChatMessageDao> chatMessageDaoProvider;

  private final Provider<VoiceRecordingDao> voiceDaoProvider;

  private final Provider<VoiceCaptureManager> voiceCaptureProvider;

  private final Provider<AudioPlaybackManager> audioPlaybackProvider;

  /**
   * Fields follow the constructor's parameter order; bleManagerProvider, for example, is seventh
   * and supplies the seventh newInstance argument.
   */
  private final Provider<BleManager> bleManagerProvider;

  private final Provider<DeviceToolBridge> deviceToolBridgeProvider;

  /**
   * cloudAPIProvider and authProvider supply positions nine and ten of the constructor arguments.
   */
  private final Provider<QuanemexCloudAPI> cloudAPIProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<ComputerPaperCache> computerPaperCacheProvider;

  private final Provider<TtsManager> ttsProvider;

  /**
   * ccEntryBusProvider and codexEntryBusProvider sit at positions thirteen and fourteen. The store
   * providers that follow agentDisplayModeProvider fill positions sixteen to twenty.
   */
  private final Provider<CcEntryBus> ccEntryBusProvider;

  private final Provider<CodexEntryBus> codexEntryBusProvider;

  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  private final Provider<DshStore> dshStoreProvider;

  private final Provider<PiStore> piStoreProvider;

  private final Provider<KimiStore> kimiStoreProvider;

  private final Provider<OpenCodeStore> openCodeStoreProvider;

  private final Provider<AntigravityStore> antigravityStoreProvider;

  /**
   * connectionGateProvider through codexListSyncProvider fill positions twenty-one to twenty-five.
   */
  private final Provider<ConnectionGate> connectionGateProvider;

  private final Provider<DeviceAudioCoordinator> deviceAudioCoordinatorProvider;

  private final Provider<RingManager> ringManagerProvider;

  private final Provider<CCSessionListSync> ccListSyncProvider;

  private final Provider<CodexSessionListSync> codexListSyncProvider;

  /**
   * e2eCodecProvider, accountsProvider, remoteHistoryProvider and remoteCoverCacheProvider supply
   * positions twenty-six to twenty-nine.
   */
  private final Provider<E2ECodec> e2eCodecProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<RemoteConnectionHistoryStore> remoteHistoryProvider;

  private final Provider<RemoteHostCoverRepository> remoteCoverCacheProvider;

  /**
   * appContextProvider is last, the thirtieth, matching the final Context parameter of the view
   * model constructor.
   */
  private final Provider<Context> appContextProvider;

  /**
   * Private, so the only way in is create. The thirty providers are stored as given, with no null
   * checks, so a null provider surfaces as a NullPointerException only when get calls it.
   */
  private HomeViewModel_Factory(Provider<UnifiedWSManager> wsManagerProvider,
      Provider<PreferencesManager> prefsProvider,
      Provider<ChatMessageDao> chatMessageDaoProvider,
      Provider<VoiceRecordingDao> voiceDaoProvider,
      Provider<VoiceCaptureManager> voiceCaptureProvider,
      Provider<AudioPlaybackManager> audioPlaybackProvider,
      Provider<BleManager> bleManagerProvider,
      Provider<DeviceToolBridge> deviceToolBridgeProvider,
      Provider<QuanemexCloudAPI> cloudAPIProvider, Provider<SupabaseAuth> authProvider,
      Provider<ComputerPaperCache> computerPaperCacheProvider, Provider<TtsManager> ttsProvider,
      Provider<CcEntryBus> ccEntryBusProvider, Provider<CodexEntryBus> codexEntryBusProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider, Provider<DshStore> dshStoreProvider,
      Provider<PiStore> piStoreProvider, Provider<KimiStore> kimiStoreProvider,
      Provider<OpenCodeStore> openCodeStoreProvider,
      Provider<AntigravityStore> antigravityStoreProvider,
      Provider<ConnectionGate> connectionGateProvider,
      Provider<DeviceAudioCoordinator> deviceAudioCoordinatorProvider,
      Provider<RingManager> ringManagerProvider, Provider<CCSessionListSync> ccListSyncProvider,
      Provider<CodexSessionListSync> codexListSyncProvider, Provider<E2ECodec> e2eCodecProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<RemoteConnectionHistoryStore> remoteHistoryProvider,
      Provider<RemoteHostCoverRepository> remoteCoverCacheProvider,
      Provider<Context> appContextProvider) {
    // Each assignment copies one parameter into the field of the same name. The order here has no
    // effect, but keeping it aligned with the parameter list makes a missing dependency easy to
    // spot.
    this.wsManagerProvider = wsManagerProvider;
    this.prefsProvider = prefsProvider;
    this.chatMessageDaoProvider = chatMessageDaoProvider;
    this.voiceDaoProvider = voiceDaoProvider;
    this.voiceCaptureProvider = voiceCaptureProvider;
    this.audioPlaybackProvider = audioPlaybackProvider;
    this.bleManagerProvider = bleManagerProvider;
    this.deviceToolBridgeProvider = deviceToolBridgeProvider;
    this.cloudAPIProvider = cloudAPIProvider;
    this.authProvider = authProvider;
    this.computerPaperCacheProvider = computerPaperCacheProvider;
    this.ttsProvider = ttsProvider;
    this.ccEntryBusProvider = ccEntryBusProvider;
    this.codexEntryBusProvider = codexEntryBusProvider;
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.dshStoreProvider = dshStoreProvider;
    this.piStoreProvider = piStoreProvider;
    this.kimiStoreProvider = kimiStoreProvider;
    this.openCodeStoreProvider = openCodeStoreProvider;
    this.antigravityStoreProvider = antigravityStoreProvider;
    this.connectionGateProvider = connectionGateProvider;
    this.deviceAudioCoordinatorProvider = deviceAudioCoordinatorProvider;
    this.ringManagerProvider = ringManagerProvider;
    this.ccListSyncProvider = ccListSyncProvider;
    this.codexListSyncProvider = codexListSyncProvider;
    this.e2eCodecProvider = e2eCodecProvider;
    this.accountsProvider = accountsProvider;
    this.remoteHistoryProvider = remoteHistoryProvider;
    this.remoteCoverCacheProvider = remoteCoverCacheProvider;
    this.appContextProvider = appContextProvider;
  }

  /**
   * Each call builds a fresh view model, since newInstance always runs the constructor. The
   * dependencies may or may not be shared, depending on how each provider is bound.
   */
  @Override
  public HomeViewModel get() {
    // Arguments are evaluated left to right, so providers are queried in declaration order, from
    // wsManagerProvider to appContextProvider. If any provider throws, the later ones are not
    // queried and no view model is built.
    return newInstance(wsManagerProvider.get(), prefsProvider.get(), chatMessageDaoProvider.get(), voiceDaoProvider.get(), voiceCaptureProvider.get(), audioPlaybackProvider.get(), bleManagerProvider.get(), deviceToolBridgeProvider.get(), cloudAPIProvider.get(), authProvider.get(), computerPaperCacheProvider.get(), ttsProvider.get(), ccEntryBusProvider.get(), codexEntryBusProvider.get(), agentDisplayModeProvider.get(), dshStoreProvider.get(), piStoreProvider.get(), kimiStoreProvider.get(), openCodeStoreProvider.get(), antigravityStoreProvider.get(), connectionGateProvider.get(), deviceAudioCoordinatorProvider.get(), ringManagerProvider.get(), ccListSyncProvider.get(), codexListSyncProvider.get(), e2eCodecProvider.get(), accountsProvider.get(), remoteHistoryProvider.get(), remoteCoverCacheProvider.get(), appContextProvider.get());
  }

  /**
   * Static entry point that pairs with the private constructor. It takes the same thirty providers
   * in the same order and does no validation or caching, so each call returns a distinct factory.
   */
  public static HomeViewModel_Factory create(Provider<UnifiedWSManager> wsManagerProvider,
      Provider<PreferencesManager> prefsProvider,
      Provider<ChatMessageDao> chatMessageDaoProvider,
      Provider<VoiceRecordingDao> voiceDaoProvider,
      Provider<VoiceCaptureManager> voiceCaptureProvider,
      Provider<AudioPlaybackManager> audioPlaybackProvider,
      Provider<BleManager> bleManagerProvider,
      Provider<DeviceToolBridge> deviceToolBridgeProvider,
      Provider<QuanemexCloudAPI> cloudAPIProvider, Provider<SupabaseAuth> authProvider,
      Provider<ComputerPaperCache> computerPaperCacheProvider, Provider<TtsManager> ttsProvider,
      Provider<CcEntryBus> ccEntryBusProvider, Provider<CodexEntryBus> codexEntryBusProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider, Provider<DshStore> dshStoreProvider,
      Provider<PiStore> piStoreProvider, Provider<KimiStore> kimiStoreProvider,
      Provider<OpenCodeStore> openCodeStoreProvider,
      Provider<AntigravityStore> antigravityStoreProvider,
      Provider<ConnectionGate> connectionGateProvider,
      Provider<DeviceAudioCoordinator> deviceAudioCoordinatorProvider,
      Provider<RingManager> ringManagerProvider, Provider<CCSessionListSync> ccListSyncProvider,
      Provider<CodexSessionListSync> codexListSyncProvider, Provider<E2ECodec> e2eCodecProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<RemoteConnectionHistoryStore> remoteHistoryProvider,
      Provider<RemoteHostCoverRepository> remoteCoverCacheProvider,
      Provider<Context> appContextProvider) {
    // Forwards the providers unchanged to the constructor, position for position.
    return new HomeViewModel_Factory(wsManagerProvider, prefsProvider, chatMessageDaoProvider, voiceDaoProvider, voiceCaptureProvider, audioPlaybackProvider, bleManagerProvider, deviceToolBridgeProvider, cloudAPIProvider, authProvider, computerPaperCacheProvider, ttsProvider, ccEntryBusProvider, codexEntryBusProvider, agentDisplayModeProvider, dshStoreProvider, piStoreProvider, kimiStoreProvider, openCodeStoreProvider, antigravityStoreProvider, connectionGateProvider, deviceAudioCoordinatorProvider, ringManagerProvider, ccListSyncProvider, codexListSyncProvider, e2eCodecProvider, accountsProvider, remoteHistoryProvider, remoteCoverCacheProvider, appContextProvider);
  }

  /**
   * Builds the view model directly from resolved dependencies, bypassing the providers; get
   * delegates here, so both paths share one construction point. Adding, removing or reordering a
   * dependency means changing the field list, the constructor, create, get and this method
   * together, at the same position in each.
   */
  public static HomeViewModel newInstance(UnifiedWSManager wsManager, PreferencesManager prefs,
      ChatMessageDao chatMessageDao, VoiceRecordingDao voiceDao, VoiceCaptureManager voiceCapture,
      AudioPlaybackManager audioPlayback, BleManager bleManager, DeviceToolBridge deviceToolBridge,
      QuanemexCloudAPI cloudAPI, SupabaseAuth auth, ComputerPaperCache computerPaperCache,
      TtsManager tts, CcEntryBus ccEntryBus, CodexEntryBus codexEntryBus,
      AgentDisplayMode agentDisplayMode, DshStore dshStore, PiStore piStore, KimiStore kimiStore,
      OpenCodeStore openCodeStore, AntigravityStore antigravityStore,
      ConnectionGate connectionGate, DeviceAudioCoordinator deviceAudioCoordinator,
      RingManager ringManager, CCSessionListSync ccListSync, CodexSessionListSync codexListSync,
      E2ECodec e2eCodec, AccountSubscriptionStore accounts, RemoteConnectionHistoryStore remoteHistory,
      RemoteHostCoverRepository remoteCoverCache, Context appContext) {
    // Passes all thirty arguments straight to the constructor in the order received, without
    // checking or wrapping any of them.
    return new HomeViewModel(wsManager, prefs, chatMessageDao, voiceDao, voiceCapture, audioPlayback, bleManager, deviceToolBridge, cloudAPI, auth, computerPaperCache, tts, ccEntryBus, codexEntryBus, agentDisplayMode, dshStore, piStore, kimiStore, openCodeStore, antigravityStore, connectionGate, deviceAudioCoordinator, ringManager, ccListSync, codexListSync, e2eCodec, accounts, remoteHistory, remoteCoverCache, appContext);
  }
}
