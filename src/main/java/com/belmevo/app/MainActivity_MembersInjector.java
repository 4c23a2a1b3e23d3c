/*
 * Fills eleven fields of a MainActivity, each from its own Dagger Provider. The static create
 * method stores the providers, and each later call to injectMembers asks every provider for a
 * value and passes it to a matching static setter that writes it straight into the activity's
 * field. Because the setters assign fields directly, those fields must be non-private members of
 * MainActivity in this package. The setters are public and static, so a single field can also be
 * set without building an injector.
 */
package com.belmevo.app;

import com.belmevo.app.ble.BleManager;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.AppVersionChecker;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.data.subscription.SubscriptionRepository;
import com.belmevo.app.ring.RingManager;
import com.belmevo.app.service.NotificationPromptManager;
import com.belmevo.app.ui.components.AgentPresenceStore;
import com.belmevo.app.ui.connectedapps.ConnectedAppsStore;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  // Each provider field is final and set once in the constructor, then read on every injectMembers
  // call, so one injector can be reused across many activity instances.
  private final Provider<AgentPresenceStore> agentPresenceProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<QuanemexCloudAPI> cloudApiProvider;

  private final Provider<BleManager> bleManagerProvider;

  private final Provider<RingManager> ringManagerProvider;

  private final Provider<AppVersionChecker> appVersionCheckerProvider;

  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<NotificationPromptManager> notificationPromptsProvider;

  private final Provider<ConnectedAppsStore> connectedAppsProvider;

  private final Provider<SupabaseAuth> supabaseAuthProvider;

  // The constructor is private, so instances come only through create, which passes the providers
  // through unchanged.
  private MainActivity_MembersInjector(Provider<AgentPresenceStore> agentPresenceProvider,
      Provider<PreferencesManager> prefsProvider, Provider<QuanemexCloudAPI> cloudApiProvider,
      Provider<BleManager> bleManagerProvider, Provider<RingManager> ringManagerProvider,
      Provider<AppVersionChecker> appVersionCheckerProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<NotificationPromptManager> notificationPromptsProvider,
      Provider<ConnectedAppsStore> connectedAppsProvider,
      Provider<SupabaseAuth> supabaseAuthProvider) {
    this.agentPresenceProvider = agentPresenceProvider;
    this.prefsProvider = prefsProvider;
    this.cloudApiProvider = cloudApiProvider;
    this.bleManagerProvider = bleManagerProvider;
    this.ringManagerProvider = ringManagerProvider;
    this.appVersionCheckerProvider = appVersionCheckerProvider;
    this.subscriptionsProvider = subscriptionsProvider;
    this.accountsProvider = accountsProvider;
    this.notificationPromptsProvider = notificationPromptsProvider;
    this.connectedAppsProvider = connectedAppsProvider;
    this.supabaseAuthProvider = supabaseAuthProvider;
  }

  // Fields are set in the order listed below. If a provider's get throws, the fields before it
  // stay set and the ones after it are left untouched, so the activity ends up partly injected.
  @Override
  public void injectMembers(MainActivity instance) {
    // Values are fetched here at injection time, not when the injector is created. Whether two
    // injections share an instance therefore depends on how each provider is bound, not on this
    // class.
    injectAgentPresence(instance, agentPresenceProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectCloudApi(instance, cloudApiProvider.get());
    injectBleManager(instance, bleManagerProvider.get());
    injectRingManager(instance, ringManagerProvider.get());
    injectAppVersionChecker(instance, appVersionCheckerProvider.get());
    injectSubscriptions(instance, subscriptionsProvider.get());
    injectAccounts(instance, accountsProvider.get());
    injectNotificationPrompts(instance, notificationPromptsProvider.get());
    injectConnectedApps(instance, connectedAppsProvider.get());
    injectSupabaseAuth(instance, supabaseAuthProvider.get());
  }

  // No argument is checked for null here, so a null provider only fails, with a
  // NullPointerException, when injectMembers later calls get on it.
  public static MembersInjector<MainActivity> create(
      Provider<AgentPresenceStore> agentPresenceProvider,
      Provider<PreferencesManager> prefsProvider, Provider<QuanemexCloudAPI> cloudApiProvider,
      Provider<BleManager> bleManagerProvider, Provider<RingManager> ringManagerProvider,
      Provider<AppVersionChecker> appVersionCheckerProvider,
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<NotificationPromptManager> notificationPromptsProvider,
      Provider<ConnectedAppsStore> connectedAppsProvider,
      Provider<SupabaseAuth> supabaseAuthProvider) {
    return new MainActivity_MembersInjector(agentPresenceProvider, prefsProvider, cloudApiProvider, bleManagerProvider, ringManagerProvider, appVersionCheckerProvider, subscriptionsProvider, accountsProvider, notificationPromptsProvider, connectedAppsProvider, supabaseAuthProvider);
  }

  // Each setter overwrites the field with no null check, so passing null clears the dependency and
  // replaces any value set earlier.
  public static void injectAgentPresence(MainActivity instance, AgentPresenceStore agentPresence) {
    instance.agentPresence = agentPresence;
  }

  public static void injectPrefs(MainActivity instance, PreferencesManager prefs) {
    instance.prefs = prefs;
  }

  public static void injectCloudApi(MainActivity instance, QuanemexCloudAPI cloudApi) {
    instance.cloudApi = cloudApi;
  }

  public static void injectBleManager(MainActivity instance, BleManager bleManager) {
    instance.bleManager = bleManager;
  }

  public static void injectRingManager(MainActivity instance, RingManager ringManager) {
    instance.ringManager = ringManager;
  }

  public static void injectAppVersionChecker(MainActivity instance,
      AppVersionChecker appVersionChecker) {
    instance.appVersionChecker = appVersionChecker;
  }

  public static void injectSubscriptions(MainActivity instance,
      SubscriptionRepository subscriptions) {
    instance.subscriptions = subscriptions;
  }

  public static void injectAccounts(MainActivity instance, AccountSubscriptionStore accounts) {
    instance.accounts = accounts;
  }

  public static void injectNotificationPrompts(MainActivity instance,
      NotificationPromptManager notificationPrompts) {
    instance.notificationPrompts = notificationPrompts;
  }

  public static void injectConnectedApps(MainActivity instance, ConnectedAppsStore connectedApps) {
    instance.connectedApps = connectedApps;
  }

  // The last field to be set. A get failure on any earlier provider means this field keeps its
  // previous value.
  public static void injectSupabaseAuth(MainActivity instance, SupabaseAuth supabaseAuth) {
    instance.supabaseAuth = supabaseAuth;
  }
}
