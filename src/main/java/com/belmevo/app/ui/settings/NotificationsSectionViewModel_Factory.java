/*
 * Builds NotificationsSectionViewModel instances for dependency injection. create() captures three
 * providers. Each get() pulls a Context, a PreferencesManager and a NotificationPromptManager from
 * those providers and passes them to newInstance, which calls the constructor. Dependencies are
 * resolved on each get() rather than when the factory is built, so their lifetimes depend on how
 * the providers are scoped.
 */
package com.belmevo.app.ui.settings;

import android.content.Context;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.service.NotificationPromptManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NotificationsSectionViewModel_Factory implements Factory<NotificationsSectionViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<NotificationPromptManager> notificationPromptManagerProvider;

  private NotificationsSectionViewModel_Factory(Provider<Context> contextProvider,
      Provider<PreferencesManager> prefsProvider,
      Provider<NotificationPromptManager> notificationPromptManagerProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.notificationPromptManagerProvider = notificationPromptManagerProvider;
  }

  @Override
  public NotificationsSectionViewModel get() {
    // Arguments must follow the constructor's parameter order: context, then prefs, then the
    // prompt manager. Each call yields a new view model.
    return newInstance(contextProvider.get(), prefsProvider.get(), notificationPromptManagerProvider.get());
  }

  public static NotificationsSectionViewModel_Factory create(
      Provider<Context> contextProvider, Provider<PreferencesManager> prefsProvider,
      Provider<NotificationPromptManager> notificationPromptManagerProvider) {
    return new NotificationsSectionViewModel_Factory(contextProvider, prefsProvider, notificationPromptManagerProvider);
  }

  /**
   * Static, so code that already holds the three dependencies can build the view model without
   * going through providers.
   */
  public static NotificationsSectionViewModel newInstance(Context context,
      PreferencesManager prefs, NotificationPromptManager notificationPromptManager) {
    return new NotificationsSectionViewModel(context, prefs, notificationPromptManager);
  }
}
