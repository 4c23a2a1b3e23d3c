/*
 * Supplies SlashCommandViewModel objects, whose only dependency is the cloud API. create wraps the
 * API provider, and get fetches one value from it and passes it to newInstance, which calls the
 * constructor. No view model is cached, so each get call returns whatever the constructor builds
 * from a fresh provider lookup.
 */
package com.belmevo.app.ui.cc;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SlashCommandViewModel_Factory implements Factory<SlashCommandViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private SlashCommandViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public SlashCommandViewModel get() {
    // The provider is queried on every call, so the API instance follows that provider's scope.
    return newInstance(apiProvider.get());
  }

  public static SlashCommandViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider) {
    return new SlashCommandViewModel_Factory(apiProvider);
  }

  /**
   * Builds the view model straight from an API instance the caller already holds.
   */
  public static SlashCommandViewModel newInstance(QuanemexCloudAPI api) {
    return new SlashCommandViewModel(api);
  }
}
