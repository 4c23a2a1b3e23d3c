/*
 * Supplies ChatViewModel objects assembled from sixteen dependencies: display mode, the
 * Application, auth, the websocket manager, the message DAO, preferences, voice capture, the cloud
 * API, the connection gate, subscriptions, the end-to-end crypto coordinator, the cursor and task
 * stores, account-isolation purge, network monitoring and connected apps. create stores one
 * provider per dependency. get draws a value from each and passes all sixteen, in the same order,
 * to newInstance, which runs the ChatViewModel constructor. Nothing is cached here, so each get
 * call asks every provider again, and whether those dependencies are shared follows each
 * provider's scope.
 */
package com.belmevo.app.ui.chat;

import android.app.Application;

import com.belmevo.app.connection.ConnectionGate;
import com.belmevo.app.data.crypto.E2EAccountCoordinator;
import com.belmevo.app.data.local.AccountIsolationPurge;
import com.belmevo.app.data.local.ChatMessageDao;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.subscription.SubscriptionRepository;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore;
import com.belmevo.app.ui.cursor.CursorSessionStore;
import com.belmevo.app.ui.nextingtasks.QuanemexTaskStore;
import com.belmevo.app.util.NetworkMonitor;
import com.belmevo.app.voice.VoiceCaptureManager;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  /**
   * AgentDisplayMode is also requested by CcPresenceStore_Factory; whether the chat and presence
   * code see one object depends on how that binding is scoped.
   */
  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  /**
   * This provider supplies the Android Application context rather than an Activity, so the view
   * model is not tied to a single screen's lifetime.
   */
  private final Provider<Application> applicationProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<UnifiedWSManager> wsManagerProvider;

  private final Provider<ChatMessageDao> chatMessageDaoProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  /**
   * Held as a provider like the others, so the voice capture manager is only obtained when get
   * runs, not when the factory is created.
   */
  private final Provider<VoiceCaptureManager> voiceCaptureProvider;

  private final Provider<QuanemexCloudAPI> cloudApiProvider;

  private final Provider<ConnectionGate> connectionGateProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<E2EAccountCoordinator> e2eCoordinatorProvider;

  private final Provider<CursorSessionStore> cursorSessionStoreProvider;

  /**
   * Each dependency has its own field, so replacing one binding does not change how the others are
   * resolved.
   */
  private final Provider<AccountIsolationPurge> accountIsolationProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<QuanemexTaskStore> quanemexTasksProvider;

  private final Provider<ConnectedAppsStore> connectedAppsProvider;

  /**
   * The constructor is private, so factories come only from create. Parameters are typed
   * individually and all sixteen differ in type, so a misplaced argument fails to compile rather
   * than silently swapping dependencies.
   */
  private ChatViewModel_Factory(Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<Application> applicationProvider, Provider<SupabaseAuth> authProvider,
      Provider<UnifiedWSManager> wsManagerProvider,
      Provider<ChatMessageDao> chatMessageDaoProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<VoiceCaptureManager> voiceCaptureProvider,
      Provider<QuanemexCloudAPI> cloudApiProvider,
      Provider<ConnectionGate> connectionGateProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<E2EAccountCoordinator> e2eCoordinatorProvider,
      Provider<CursorSessionStore> cursorSessionStoreProvider,
      Provider<AccountIsolationPurge> accountIsolationProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<QuanemexTaskStore> quanemexTasksProvider,
      Provider<ConnectedAppsStore> connectedAppsProvider) {
    // The fields are final and assigned once, so a factory always resolves through the same
    // sixteen providers.
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.applicationProvider = applicationProvider;
    this.authProvider = authProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.chatMessageDaoProvider = chatMessageDaoProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.voiceCaptureProvider = voiceCaptureProvider;
    this.cloudApiProvider = cloudApiProvider;
    this.connectionGateProvider = connectionGateProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.e2eCoordinatorProvider = e2eCoordinatorProvider;
    this.cursorSessionStoreProvider = cursorSessionStoreProvider;
    this.accountIsolationProvider = accountIsolationProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.quanemexTasksProvider = quanemexTasksProvider;
    this.connectedAppsProvider = connectedAppsProvider;
  }

  @Override
  public ChatViewModel get() {
    // Providers are called left to right in this order, so a failure in a later one, such as the
    // network monitor, comes after the earlier providers have already produced values, which are
    // then discarded along with the unfinished view model.
    return newInstance(agentDisplayModeProvider.get(), applicationProvider.get(), authProvider.get(), wsManagerProvider.get(), chatMessageDaoProvider.get(), preferencesManagerProvider.get(), voiceCaptureProvider.get(), cloudApiProvider.get(), connectionGateProvider.get(), subscriptionsProvider.get(), e2eCoordinatorProvider.get(), cursorSessionStoreProvider.get(), accountIsolationProvider.get(), networkMonitorProvider.get(), quanemexTasksProvider.get(), connectedAppsProvider.get());
  }

  /**
   * This is the entry point Dagger uses to wrap the providers. It does no validation, so a null
   * provider surfaces only when get dereferences it.
   */
  public static ChatViewModel_Factory create(
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<Application> applicationProvider, Provider<SupabaseAuth> authProvider,
      Provider<UnifiedWSManager> wsManagerProvider,
      Provider<ChatMessageDao> chatMessageDaoProvider,
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<VoiceCaptureManager> voiceCaptureProvider,
      Provider<QuanemexCloudAPI> cloudApiProvider,
      Provider<ConnectionGate> connectionGateProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<E2EAccountCoordinator> e2eCoordinatorProvider,
      Provider<CursorSessionStore> cursorSessionStoreProvider,
      Provider<AccountIsolationPurge> accountIsolationProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<QuanemexTaskStore> quanemexTasksProvider,
      Provider<ConnectedAppsStore> connectedAppsProvider) {
    // Arguments are forwarded in declaration order to the private constructor.
    return new ChatViewModel_Factory(agentDisplayModeProvider, applicationProvider, authProvider, wsManagerProvider, chatMessageDaoProvider, preferencesManagerProvider, voiceCaptureProvider, cloudApiProvider, connectionGateProvider, subscriptionsProvider, e2eCoordinatorProvider, cursorSessionStoreProvider, accountIsolationProvider, networkMonitorProvider, quanemexTasksProvider, connectedAppsProvider);
  }

  /**
   * This lets callers holding all sixteen dependencies, for example in tests, build the view model
   * without any providers; the arguments pass straight through unchecked.
   */
  public static ChatViewModel newInstance(AgentDisplayMode agentDisplayMode, Application application,
      SupabaseAuth auth, UnifiedWSManager wsManager, ChatMessageDao chatMessageDao,
      PreferencesManager preferencesManager, VoiceCaptureManager voiceCapture,
      QuanemexCloudAPI cloudApi, ConnectionGate connectionGate,
      SubscriptionRepository subscriptions, E2EAccountCoordinator e2eCoordinator,
      CursorSessionStore cursorSessionStore, AccountIsolationPurge accountIsolation,
      NetworkMonitor networkMonitor, QuanemexTaskStore quanemexTasks,
      ConnectedAppsStore connectedApps) {
    // The argument order must match the ChatViewModel constructor exactly, because this is the
    // only place here that calls it.
    return new ChatViewModel(agentDisplayMode, application, auth, wsManager, chatMessageDao, preferencesManager, voiceCapture, cloudApi, connectionGate, subscriptions, e2eCoordinator, cursorSessionStore, accountIsolation, networkMonitor, quanemexTasks, connectedApps);
  }
}
