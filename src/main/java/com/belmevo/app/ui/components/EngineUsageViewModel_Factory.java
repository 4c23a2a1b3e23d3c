/*
 * Builds EngineUsageViewModel objects from a cloud API Provider and an EngineModelStore Provider.
 * create stores both Providers. Each get call resolves the API, then the model store, and passes
 * them to newInstance, which calls the constructor directly.
 */
package com.belmevo.app.ui.components;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EngineUsageViewModel_Factory implements Factory<EngineUsageViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<EngineModelStore> modelsProvider;

  private EngineUsageViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider,
      Provider<EngineModelStore> modelsProvider) {
    this.apiProvider = apiProvider;
    this.modelsProvider = modelsProvider;
  }

  @Override
  public EngineUsageViewModel get() {
    // Each call makes a new view model; whether its model store is shared with other consumers
    // depends on how that Provider was bound.
    return newInstance(apiProvider.get(), modelsProvider.get());
  }

  public static EngineUsageViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider,
      Provider<EngineModelStore> modelsProvider) {
    return new EngineUsageViewModel_Factory(apiProvider, modelsProvider);
  }

  public static EngineUsageViewModel newInstance(QuanemexCloudAPI api, EngineModelStore models) {
    return new EngineUsageViewModel(api, models);
  }
}
