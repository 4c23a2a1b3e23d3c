/*
 * Supplies OnboardingPostLoginViewModel instances to Dagger from five providers: a subscription
 * repository, a cloud API, a preferences manager, a UnifiedWSManager and a notification prompt
 * manager. get() resolves all five on each call and passes them, in that order, to newInstance,
 * which calls the constructor. create() is the only way to build the factory, and newInstance
 * takes ready objects directly.
 */
package com.belmevo.app.ui.onboarding;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.SubscriptionRepository;
import com.belmevo.app.service.NotificationPromptManager;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingPostLoginViewModel_Factory implements Factory<OnboardingPostLoginViewModel> {
  /**
   * Each provider maps to one constructor parameter. It is read only inside get(), never when the
   * factory is built.
   */
  private final Provider<SubscriptionRepository> subscriptionsProvider;

  private final Provider<QuanemexCloudAPI> cloudAPIProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<UnifiedWSManager> wsManagerProvider;

  private final Provider<NotificationPromptManager> notificationsProvider;

  private OnboardingPostLoginViewModel_Factory(
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<QuanemexCloudAPI> cloudAPIProvider, Provider<PreferencesManager> prefsProvider,
      Provider<UnifiedWSManager> wsManagerProvider,
      Provider<NotificationPromptManager> notificationsProvider) {
    this.subscriptionsProvider = subscriptionsProvider;
    this.cloudAPIProvider = cloudAPIProvider;
    this.prefsProvider = prefsProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.notificationsProvider = notificationsProvider;
  }

  @Override
  public OnboardingPostLoginViewModel get() {
    // All five parameter types differ, so a misordered argument list fails to compile rather than
    // wiring in the wrong dependency. Adding a constructor parameter needs a new field, a create()
    // argument and a slot here.
    return newInstance(subscriptionsProvider.get(), cloudAPIProvider.get(), prefsProvider.get(), wsManagerProvider.get(), notificationsProvider.get());
  }

  public static OnboardingPostLoginViewModel_Factory create(
      Provider<SubscriptionRepository> subscriptionsProvider,
      Provider<QuanemexCloudAPI> cloudAPIProvider, Provider<PreferencesManager> prefsProvider,
      Provider<UnifiedWSManager> wsManagerProvider,
      Provider<NotificationPromptManager> notificationsProvider) {
    return new OnboardingPostLoginViewModel_Factory(subscriptionsProvider, cloudAPIProvider, prefsProvider, wsManagerProvider, notificationsProvider);
  }

  public static OnboardingPostLoginViewModel newInstance(SubscriptionRepository subscriptions,
      QuanemexCloudAPI cloudAPI, PreferencesManager prefs, UnifiedWSManager wsManager,
      NotificationPromptManager notifications) {
    return new OnboardingPostLoginViewModel(subscriptions, cloudAPI, prefs, wsManager, notifications);
  }
}
