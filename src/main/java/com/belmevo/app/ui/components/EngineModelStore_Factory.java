/*
 * Builds EngineModelStore objects from a Context Provider and a cloud API Provider. create
 * captures both Providers, and each get call resolves the Context first, then the API, and passes
 * them to newInstance. Nothing is cached here, so a single shared store exists only if the graph
 * scopes this binding.
 */
package com.belmevo.app.ui.components;

import android.content.Context;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EngineModelStore_Factory implements Factory<EngineModelStore> {
  private final Provider<Context> contextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private EngineModelStore_Factory(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
  }

  @Override
  public EngineModelStore get() {
    // Both dependencies are resolved on every call rather than when create runs.
    return newInstance(contextProvider.get(), apiProvider.get());
  }

  public static EngineModelStore_Factory create(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider) {
    return new EngineModelStore_Factory(contextProvider, apiProvider);
  }

  public static EngineModelStore newInstance(Context context, QuanemexCloudAPI api) {
    return new EngineModelStore(context, api);
  }
}
