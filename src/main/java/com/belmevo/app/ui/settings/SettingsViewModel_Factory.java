/*
 * Builds SettingsViewModel instances for dependency injection by holding one Provider for each of
 * the 23 constructor arguments and resolving them only when get is called. create wraps a set of
 * providers in a new factory. get pulls one value from every provider in a fixed order and hands
 * them to newInstance, which calls the SettingsViewModel constructor directly. The only state is
 * the providers themselves, which are fixed at construction, so the factory can serve any number
 * of get calls.
 */
package com.belmevo.app.ui.settings;

import com.belmevo.app.accessory.QuanemexAccessoryManager;
import com.belmevo.app.ble.BleManager;
import com.belmevo.app.ble.DeviceFeedback;
import com.belmevo.app.ble.FirmwareUpdateManager;
import com.belmevo.app.connection.ConnectionGate;
import com.belmevo.app.data.crypto.E2EAccountCoordinator;
import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.local.AccountIsolationPurge;
import com.belmevo.app.data.local.AccountVoiceVault;
import com.belmevo.app.data.local.ChatMessageDao;
import com.belmevo.app.data.local.DictionaryStore;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.subscription.SubscriptionRepository;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.ui.cc.CcEntryBus;
import com.belmevo.app.ui.cc.CcPresenceStore;
import com.belmevo.app.ui.codex.CodexDesktopPresenceStore;
import com.belmevo.app.ui.codex.CodexEntryBus;
import com.belmevo.app.ui.cursor.CursorSessionStore;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Implements Factory so the injector can ask for a SettingsViewModel through get without knowing
 * its dependencies; the factory never changes after create.
 */
public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  /**
   * Each provider field is final and assigned once in the constructor; none is called until get
   * runs, so building the factory creates no dependency.
   */
  private final Provider<CcPresenceStore> ccPresenceProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<UnifiedWSManager> wsManagerProvider;

  private final Provider<ChatMessageDao> chatMessageDaoProvider;

  private final Provider<BleManager> bleManagerProvider;

  private final Provider<FirmwareUpdateManager> firmwareManagerProvider;

  private final Provider<QuanemexAccessoryManager> accessoryManagerProvider;

  private final Provider<CcEntryBus> ccEntryBusProvider;

  private final Provider<CodexEntryBus> codexEntryBusProvider;

  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  private final Provider<CodexDesktopPresenceStore> codexDesktopPresenceProvider;

  private final Provider<E2EKeyStore> e2eKeyStoreProvider;

  private final Provider<E2EAccountCoordinator> e2eCoordinatorProvider;

  private final Provider<CursorSessionStore> cursorSessionStoreProvider;

  private final Provider<AccountVoiceVault> voiceVaultProvider;

  private final Provider<AccountIsolationPurge> accountIsolationProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<ConnectionGate> connectionGateProvider;

  private final Provider<DictionaryStore> dictionaryProvider;

  private final Provider<DeviceFeedback> deviceFeedbackProvider;

  private final Provider<SettingsLastKnownCache> lastKnownProvider;

  /**
   * Private so that create is the only way to build a factory; it checks nothing, so a null
   * provider is stored as is and only fails, with a NullPointerException, once get calls it.
   */
  private SettingsViewModel_Factory(Provider<CcPresenceStore> ccPresenceProvider,
      Provider<SupabaseAuth> authProvider, Provider<QuanemexCloudAPI> apiProvider,
      Provider<PreferencesManager> prefsProvider, Provider<UnifiedWSManager> wsManagerProvider,
      Provider<ChatMessageDao> chatMessageDaoProvider, Provider<BleManager> bleManagerProvider,
      Provider<FirmwareUpdateManager> firmwareManagerProvider,
      Provider<QuanemexAccessoryManager> accessoryManagerProvider,
      Provider<CcEntryBus> ccEntryBusProvider, Provider<CodexEntryBus> codexEntryBusProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<CodexDesktopPresenceStore> codexDesktopPresenceProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider,
      Provider<E2EAccountCoordinator> e2eCoordinatorProvider,
      Provider<CursorSessionStore> cursorSessionStoreProvider,
      Provider<AccountVoiceVault> voiceVaultProvider,
      Provider<AccountIsolationPurge> accountIsolationProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<ConnectionGate> connectionGateProvider, Provider<DictionaryStore> dictionaryProvider,
      Provider<DeviceFeedback> deviceFeedbackProvider,
      Provider<SettingsLastKnownCache> lastKnownProvider) {
    // These assignments only store references; their order has no effect because nothing is
    // resolved until get.
    this.ccPresenceProvider = ccPresenceProvider;
    this.authProvider = authProvider;
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.chatMessageDaoProvider = chatMessageDaoProvider;
    this.bleManagerProvider = bleManagerProvider;
    this.firmwareManagerProvider = firmwareManagerProvider;
    this.accessoryManagerProvider = accessoryManagerProvider;
    this.ccEntryBusProvider = ccEntryBusProvider;
    this.codexEntryBusProvider = codexEntryBusProvider;
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.codexDesktopPresenceProvider = codexDesktopPresenceProvider;
    this.e2eKeyStoreProvider = e2eKeyStoreProvider;
    this.e2eCoordinatorProvider = e2eCoordinatorProvider;
    this.cursorSessionStoreProvider = cursorSessionStoreProvider;
    this.voiceVaultProvider = voiceVaultProvider;
    this.accountIsolationProvider = accountIsolationProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.connectionGateProvider = connectionGateProvider;
    this.dictionaryProvider = dictionaryProvider;
    this.deviceFeedbackProvider = deviceFeedbackProvider;
    this.lastKnownProvider = lastKnownProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Calls get on all 23 providers from left to right, once each, before the view model exists;
    // if any provider throws, the exception propagates and no SettingsViewModel is built. Whether
    // two view models share a dependency depends on what each provider returns, not on this
    // method, which keeps nothing between calls.
    return newInstance(ccPresenceProvider.get(), authProvider.get(), apiProvider.get(), prefsProvider.get(), wsManagerProvider.get(), chatMessageDaoProvider.get(), bleManagerProvider.get(), firmwareManagerProvider.get(), accessoryManagerProvider.get(), ccEntryBusProvider.get(), codexEntryBusProvider.get(), agentDisplayModeProvider.get(), codexDesktopPresenceProvider.get(), e2eKeyStoreProvider.get(), e2eCoordinatorProvider.get(), cursorSessionStoreProvider.get(), voiceVaultProvider.get(), accountIsolationProvider.get(), subscriptionsProvider.get(), connectionGateProvider.get(), dictionaryProvider.get(), deviceFeedbackProvider.get(), lastKnownProvider.get());
  }

  /**
   * Static entry point that wraps the given providers in a new factory; each call returns a
   * distinct factory, even when given the same providers.
   */
  public static SettingsViewModel_Factory create(Provider<CcPresenceStore> ccPresenceProvider,
      Provider<SupabaseAuth> authProvider, Provider<QuanemexCloudAPI> apiProvider,
      Provider<PreferencesManager> prefsProvider, Provider<UnifiedWSManager> wsManagerProvider,
      Provider<ChatMessageDao> chatMessageDaoProvider, Provider<BleManager> bleManagerProvider,
      Provider<FirmwareUpdateManager> firmwareManagerProvider,
      Provider<QuanemexAccessoryManager> accessoryManagerProvider,
      Provider<CcEntryBus> ccEntryBusProvider, Provider<CodexEntryBus> codexEntryBusProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<CodexDesktopPresenceStore> codexDesktopPresenceProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider,
      Provider<E2EAccountCoordinator> e2eCoordinatorProvider,
      Provider<CursorSessionStore> cursorSessionStoreProvider,
      Provider<AccountVoiceVault> voiceVaultProvider,
      Provider<AccountIsolationPurge> accountIsolationProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<ConnectionGate> connectionGateProvider, Provider<DictionaryStore> dictionaryProvider,
      Provider<DeviceFeedback> deviceFeedbackProvider,
      Provider<SettingsLastKnownCache> lastKnownProvider) {
    // Passes the providers to the private constructor unchanged and in the same order.
    return new SettingsViewModel_Factory(ccPresenceProvider, authProvider, apiProvider, prefsProvider, wsManagerProvider, chatMessageDaoProvider, bleManagerProvider, firmwareManagerProvider, accessoryManagerProvider, ccEntryBusProvider, codexEntryBusProvider, agentDisplayModeProvider, codexDesktopPresenceProvider, e2eKeyStoreProvider, e2eCoordinatorProvider, cursorSessionStoreProvider, voiceVaultProvider, accountIsolationProvider, subscriptionsProvider, connectionGateProvider, dictionaryProvider, deviceFeedbackProvider, lastKnownProvider);
  }

  /**
   * Builds a SettingsViewModel from values already in hand, skipping the providers, so get and any
   * caller outside injection construct it the same way; arguments pass straight through.
   */
  public static SettingsViewModel newInstance(CcPresenceStore ccPresence, SupabaseAuth auth,
      QuanemexCloudAPI api, PreferencesManager prefs, UnifiedWSManager wsManager,
      ChatMessageDao chatMessageDao, BleManager bleManager, FirmwareUpdateManager firmwareManager,
      QuanemexAccessoryManager accessoryManager, CcEntryBus ccEntryBus, CodexEntryBus codexEntryBus,
      AgentDisplayMode agentDisplayMode, CodexDesktopPresenceStore codexDesktopPresence,
      E2EKeyStore e2eKeyStore, E2EAccountCoordinator e2eCoordinator,
      CursorSessionStore cursorSessionStore, AccountVoiceVault voiceVault,
      AccountIsolationPurge accountIsolation, SubscriptionRepository subscriptions,
      ConnectionGate connectionGate, DictionaryStore dictionary, DeviceFeedback deviceFeedback,
      SettingsLastKnownCache lastKnown) {
    // A change to the SettingsViewModel constructor must be mirrored in this parameter list, in
    // get and in create, since all three follow its argument order.
    return new SettingsViewModel(ccPresence, auth, api, prefs, wsManager, chatMessageDao, bleManager, firmwareManager, accessoryManager, ccEntryBus, codexEntryBus, agentDisplayMode, codexDesktopPresence, e2eKeyStore, e2eCoordinator, cursorSessionStore, voiceVault, accountIsolation, subscriptions, connectionGate, dictionary, deviceFeedback, lastKnown);
  }
}
