/*
 * Fills nine fields of an already constructed PushNotificationService rather than constructing
 * one. create captures one provider per field. injectMembers resolves each provider and writes the
 * value through a matching static inject method. The static methods assign straight to fields on
 * the service, so they depend on those fields staying reachable from this package. No value is
 * checked for null, and a field that already holds a value is overwritten.
 */
package com.belmevo.app.service;

import com.belmevo.app.ble.BleManager;
import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ring.RingManager;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class PushNotificationService_MembersInjector implements MembersInjector<PushNotificationService> {
  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<E2EKeyStore> e2eKeyStoreProvider;

  private final Provider<BleManager> bleManagerProvider;

  /**
   * NotificationPromptManager and PushVisibilityReporter each have a factory in this package.
   * Their own dependencies are resolved when these providers produce them.
   */
  private final Provider<NotificationPromptManager> notificationPromptsProvider;

  private final Provider<PushVisibilityReporter> visibilityProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<UnifiedWSManager> wsManagerProvider;

  private final Provider<RingManager> ringProvider;

  private PushNotificationService_MembersInjector(
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider, Provider<BleManager> bleManagerProvider,
      Provider<NotificationPromptManager> notificationPromptsProvider,
      Provider<PushVisibilityReporter> visibilityProvider, Provider<SupabaseAuth> authProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<UnifiedWSManager> wsManagerProvider, Provider<RingManager> ringProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.e2eKeyStoreProvider = e2eKeyStoreProvider;
    this.bleManagerProvider = bleManagerProvider;
    this.notificationPromptsProvider = notificationPromptsProvider;
    this.visibilityProvider = visibilityProvider;
    this.authProvider = authProvider;
    this.accountsProvider = accountsProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.ringProvider = ringProvider;
  }

  /**
   * Fields are set in a fixed order, and each provider is resolved just before its assignment. If
   * a provider throws partway, the earlier fields stay assigned and the later ones keep their
   * prior values. Providers are asked on every call, so injecting two services resolves each
   * provider twice.
   */
  @Override
  public void injectMembers(PushNotificationService instance) {
    injectPreferencesManager(instance, preferencesManagerProvider.get());
    injectE2eKeyStore(instance, e2eKeyStoreProvider.get());
    injectBleManager(instance, bleManagerProvider.get());
    injectNotificationPrompts(instance, notificationPromptsProvider.get());
    injectVisibility(instance, visibilityProvider.get());
    injectAuth(instance, authProvider.get());
    injectAccounts(instance, accountsProvider.get());
    injectWsManager(instance, wsManagerProvider.get());
    injectRing(instance, ringProvider.get());
  }

  /**
   * Returns the MembersInjector interface rather than the concrete class. Each of the nine
   * arguments is stored as the provider for the field of the same type.
   */
  public static MembersInjector<PushNotificationService> create(
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider, Provider<BleManager> bleManagerProvider,
      Provider<NotificationPromptManager> notificationPromptsProvider,
      Provider<PushVisibilityReporter> visibilityProvider, Provider<SupabaseAuth> authProvider,
      Provider<AccountSubscriptionStore> accountsProvider,
      Provider<UnifiedWSManager> wsManagerProvider, Provider<RingManager> ringProvider) {
    return new PushNotificationService_MembersInjector(preferencesManagerProvider, e2eKeyStoreProvider, bleManagerProvider, notificationPromptsProvider, visibilityProvider, authProvider, accountsProvider, wsManagerProvider, ringProvider);
  }

  /**
   * Each static inject method writes exactly one field with no null check. It can be called alone
   * to set or replace a single dependency without touching the other eight.
   */
  public static void injectPreferencesManager(PushNotificationService instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  public static void injectE2eKeyStore(PushNotificationService instance, E2EKeyStore e2eKeyStore) {
    instance.e2eKeyStore = e2eKeyStore;
  }

  public static void injectBleManager(PushNotificationService instance, BleManager bleManager) {
    instance.bleManager = bleManager;
  }

  public static void injectNotificationPrompts(PushNotificationService instance,
      NotificationPromptManager notificationPrompts) {
    instance.notificationPrompts = notificationPrompts;
  }

  public static void injectVisibility(PushNotificationService instance,
      PushVisibilityReporter visibility) {
    instance.visibility = visibility;
  }

  public static void injectAuth(PushNotificationService instance, SupabaseAuth auth) {
    instance.auth = auth;
  }

  public static void injectAccounts(PushNotificationService instance,
      AccountSubscriptionStore accounts) {
    instance.accounts = accounts;
  }

  public static void injectWsManager(PushNotificationService instance, UnifiedWSManager wsManager) {
    instance.wsManager = wsManager;
  }

  /**
   * RingManager here is the same type RingManager_Factory builds. Whether the service shares an
   * instance with other holders depends on how that type is bound.
   */
  public static void injectRing(PushNotificationService instance, RingManager ring) {
    instance.ring = ring;
  }
}
