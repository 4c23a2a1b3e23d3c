/*
 * Builds AgentCloudSkillsViewModel instances for Dagger. create wraps a provider of the cloud API,
 * and each get call reads a value from that provider and hands it to newInstance, which calls the
 * view model constructor.
 */
package com.belmevo.app.ui.skills;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentCloudSkillsViewModel_Factory implements Factory<AgentCloudSkillsViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private AgentCloudSkillsViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public AgentCloudSkillsViewModel get() {
    // A new view model is made on every call. Whether the API object is shared depends on how its
    // binding is scoped.
    return newInstance(apiProvider.get());
  }

  public static AgentCloudSkillsViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider) {
    return new AgentCloudSkillsViewModel_Factory(apiProvider);
  }

  public static AgentCloudSkillsViewModel newInstance(QuanemexCloudAPI api) {
    return new AgentCloudSkillsViewModel(api);
  }
}
