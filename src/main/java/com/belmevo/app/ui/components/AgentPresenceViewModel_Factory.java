/*
 * Builds AgentPresenceViewModel from a Provider of AgentPresenceStore; create captures the
 * Provider, and each get call resolves the store and hands it to newInstance.
 */
package com.belmevo.app.ui.components;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentPresenceViewModel_Factory implements Factory<AgentPresenceViewModel> {
  private final Provider<AgentPresenceStore> storeProvider;

  private AgentPresenceViewModel_Factory(Provider<AgentPresenceStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public AgentPresenceViewModel get() {
    // The store is fetched from the Provider on every call, so view models share one store only if
    // that binding is scoped.
    return newInstance(storeProvider.get());
  }

  public static AgentPresenceViewModel_Factory create(Provider<AgentPresenceStore> storeProvider) {
    return new AgentPresenceViewModel_Factory(storeProvider);
  }

  public static AgentPresenceViewModel newInstance(AgentPresenceStore store) {
    return new AgentPresenceViewModel(store);
  }
}
