/*
 * Assembles NotificationPromptManager from six dependencies: Context, preferences, the cloud API,
 * auth, the account subscription store and FirebaseConfiguration. create stores one provider for
 * each. get() resolves all six in a fixed order and passes them to newInstance, which invokes the
 * constructor. Each call builds a new manager, and because every provider is asked again on every
 * call, whether dependencies are shared depends on each binding, not on this class.
 */
package com.belmevo.app.service;

import android.content.Context;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NotificationPromptManager_Factory implements Factory<NotificationPromptManager> {
  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesManagerProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  /**
   * FirebaseConfiguration has its own factory in this package that needs only a Context.
   */
  private final Provider<FirebaseConfiguration> firebaseConfigurationProvider;

  private NotificationPromptManager_Factory(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider, Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AccountSubscriptionStore> accountsProvider,
      Provider<FirebaseConfiguration> firebaseConfigurationProvider) {
    this.contextProvider = contextProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
    this.accountsProvider = accountsProvider;
    this.firebaseConfigurationProvider = firebaseConfigurationProvider;
  }

  @Override
  public NotificationPromptManager get() {
    // Every provider is resolved before construction, in the same order as the newInstance
    // parameters. A provider that throws stops the call before any manager exists.
    return newInstance(contextProvider.get(), preferencesManagerProvider.get(), apiProvider.get(), authProvider.get(), accountsProvider.get(), firebaseConfigurationProvider.get());
  }

  public static NotificationPromptManager_Factory create(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesManagerProvider, Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider, Provider<AccountSubscriptionStore> accountsProvider,
      Provider<FirebaseConfiguration> firebaseConfigurationProvider) {
    return new NotificationPromptManager_Factory(contextProvider, preferencesManagerProvider, apiProvider, authProvider, accountsProvider, firebaseConfigurationProvider);
  }

  /**
   * Parameters follow the NotificationPromptManager constructor's order. Calling this directly
   * skips the providers entirely.
   */
  public static NotificationPromptManager newInstance(Context context,
      PreferencesManager preferencesManager, QuanemexCloudAPI api, SupabaseAuth auth,
      AccountSubscriptionStore accounts, FirebaseConfiguration firebaseConfiguration) {
    return new NotificationPromptManager(context, preferencesManager, api, auth, accounts, firebaseConfiguration);
  }
}
