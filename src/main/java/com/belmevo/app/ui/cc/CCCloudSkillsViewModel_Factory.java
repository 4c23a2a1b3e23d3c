/*
 * Builds CCCloudSkillsViewModel from a single cloud API provider. create() stores the provider,
 * and each get() reads it once and passes the result through newInstance() to the constructor.
 */
package com.belmevo.app.ui.cc;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CCCloudSkillsViewModel_Factory implements Factory<CCCloudSkillsViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private CCCloudSkillsViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public CCCloudSkillsViewModel get() {
    // Returns a new view model on every call.
    return newInstance(apiProvider.get());
  }

  public static CCCloudSkillsViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider) {
    return new CCCloudSkillsViewModel_Factory(apiProvider);
  }

  public static CCCloudSkillsViewModel newInstance(QuanemexCloudAPI api) {
    return new CCCloudSkillsViewModel(api);
  }
}
