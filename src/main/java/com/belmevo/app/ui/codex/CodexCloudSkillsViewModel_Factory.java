/*
 * Builds CodexCloudSkillsViewModel for Dagger. get() pulls a QuanemexCloudAPI from the held
 * provider and passes it to newInstance, which calls the view model constructor. Each call yields
 * a new view model.
 */
package com.belmevo.app.ui.codex;

import com.belmevo.app.data.remote.QuanemexCloudAPI;

import dagger.internal.Factory;
import dagger.internal.Provider;

/**
 * Factory class for {@link CodexCloudSkillsViewModel}
 */
public final class CodexCloudSkillsViewModel_Factory implements Factory<CodexCloudSkillsViewModel> {
  private final Provider<QuanemexCloudAPI> apiProvider;

  private CodexCloudSkillsViewModel_Factory(Provider<QuanemexCloudAPI> apiProvider) {
    this.apiProvider = apiProvider;
  }

  @Override
  public CodexCloudSkillsViewModel get() {
    return newInstance(apiProvider.get());
  }

  /**
   * This is the public way to build the factory because the constructor is private, and it only
   * stores the provider.
   */
  public static CodexCloudSkillsViewModel_Factory create(Provider<QuanemexCloudAPI> apiProvider) {
    return new CodexCloudSkillsViewModel_Factory(apiProvider);
  }

  public static CodexCloudSkillsViewModel newInstance(QuanemexCloudAPI api) {
    return new CodexCloudSkillsViewModel(api);
  }
}
