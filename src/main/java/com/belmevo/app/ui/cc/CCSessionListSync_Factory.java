/*
 * Builds CCSessionListSync from a cloud API provider. create() keeps the provider, and each get()
 * resolves it and builds a new instance through newInstance().
 */
package com.belmevo.app.ui.cc;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CCSessionListSync_Factory implements Factory<CCSessionListSync> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private CCSessionListSync_Factory(Provider<QuanemexCloudAPI> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public CCSessionListSync get() {
    // The API is resolved again on every call, so every call returns a new CCSessionListSync.
    return newInstance(apiProvider.get());
  }

  public static CCSessionListSync_Factory create(Provider<QuanemexCloudAPI> apiProvider) {
    return new CCSessionListSync_Factory(apiProvider);
  }

  public static CCSessionListSync newInstance(QuanemexCloudAPI api) {
    return new CCSessionListSync(api);
  }
}
