/*
 * Builds QuanemexAccessoryManager objects from an Android Context and the cloud API client, using
 * the create(), get() and newInstance() sequence.
 */
package com.belmevo.app.accessory;

import android.content.Context;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Dagger factory for QuanemexAccessoryManager. The context and cloud API are read from their
 * providers on each get().
 */
public final class QuanemexAccessoryManager_Factory implements Factory<QuanemexAccessoryManager> {
  private final Provider<Context> contextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private QuanemexAccessoryManager_Factory(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public QuanemexAccessoryManager get() {
    // The Context is resolved before the API, matching the constructor's parameter order. Every
    // call returns a new manager, since this factory caches none.
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static QuanemexAccessoryManager_Factory create(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    return new QuanemexAccessoryManager_Factory(contextProvider, apiProvider);
  }

  /**
   * Lets callers that already hold a Context and API client build the manager without providers.
   */
  public static QuanemexAccessoryManager newInstance(Context context, QuanemexCloudAPI api) {
    return new QuanemexAccessoryManager(context, api);
  }
}
