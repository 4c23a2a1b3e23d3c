/*
 * Supplies RemoteInteractionMemory objects, which need no dependencies. The create method hands
 * back one shared factory held in a nested class, but every get call still constructs a fresh
 * memory object.
 */
package com.belmevo.app.ui.remote;

import dagger.internal.Factory;

public final class RemoteInteractionMemory_Factory implements Factory<RemoteInteractionMemory> {
  @Override
  public RemoteInteractionMemory get() {
    return newInstance();
  }

  public static RemoteInteractionMemory_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RemoteInteractionMemory newInstance() {
    return new RemoteInteractionMemory();
  }

  private static final class InstanceHolder {
    static final RemoteInteractionMemory_Factory INSTANCE = new RemoteInteractionMemory_Factory();
  }
}
