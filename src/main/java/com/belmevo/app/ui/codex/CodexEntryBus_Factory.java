/*
 * Creates CodexEntryBus through its no-argument constructor. Each get() or newInstance() call
 * makes a new bus, and create() returns one shared factory held by InstanceHolder.
 */
package com.belmevo.app.ui.codex;

import dagger.internal.Factory;

public final class CodexEntryBus_Factory implements Factory<CodexEntryBus> {
  @Override
  public CodexEntryBus get() {
    return newInstance();
  }

  public static CodexEntryBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CodexEntryBus newInstance() {
    return new CodexEntryBus();
  }

  private static final class InstanceHolder {
    static final CodexEntryBus_Factory INSTANCE = new CodexEntryBus_Factory();
  }
}
