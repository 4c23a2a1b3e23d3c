/*
 * Builds task stores from two providers. get() takes one cloud API and one auth object and passes
 * them, in that order, through newInstance to the store's constructor. newInstance also accepts
 * ready-made objects directly. The constructor is private, so create() is the only way to get a
 * factory.
 */
package com.belmevo.app.ui.nextingtasks;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.remote.SupabaseAuth;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Supplies QuanemexTaskStore. Each get() constructs a new store, so a single shared store depends
 * on scoping applied around this factory.
 */
public final class QuanemexTaskStore_Factory implements Factory<QuanemexTaskStore> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<SupabaseAuth> authProvider;

  private QuanemexTaskStore_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider) {
    this.apiProvider = apiProvider;
    this.authProvider = authProvider;
  }

  @Override
  public QuanemexTaskStore get() {
    return newInstance(apiProvider.get(), authProvider.get());
  }

  public static QuanemexTaskStore_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<SupabaseAuth> authProvider) {
    return new QuanemexTaskStore_Factory(apiProvider, authProvider);
  }

  /**
   * Runs no provider lookup, so a caller holding both objects gets a store built with exactly
   * those instances.
   */
  public static QuanemexTaskStore newInstance(QuanemexCloudAPI api, SupabaseAuth auth) {
    return new QuanemexTaskStore(api, auth);
  }
}
