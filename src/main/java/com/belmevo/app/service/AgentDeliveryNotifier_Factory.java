/*
 * Builds AgentDeliveryNotifier objects for Dagger from a single Context provider. create stores
 * the provider, and get() fetches a Context and passes it through newInstance to the constructor,
 * producing a new notifier on each call.
 */
package com.belmevo.app.service;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AgentDeliveryNotifier_Factory implements Factory<AgentDeliveryNotifier> {
  private final Provider<Context> contextProvider;

  private AgentDeliveryNotifier_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AgentDeliveryNotifier get() {
    return newInstance(contextProvider.get());
  }

  public static AgentDeliveryNotifier_Factory create(Provider<Context> contextProvider) {
    return new AgentDeliveryNotifier_Factory(contextProvider);
  }

  public static AgentDeliveryNotifier newInstance(Context context) {
    return new AgentDeliveryNotifier(context);
  }
}
