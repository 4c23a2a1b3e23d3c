/*
 * Creates CodexDesktopPresenceStore through its no-argument constructor. get() and newInstance()
 * each build a new store, while create() returns the single factory instance that InstanceHolder
 * sets up on first use.
 */
package com.belmevo.app.ui.codex;

import dagger.internal.Factory;

public final class CodexDesktopPresenceStore_Factory implements Factory<CodexDesktopPresenceStore> {
  @Override
  public CodexDesktopPresenceStore get() {
    return newInstance();
  }

  public static CodexDesktopPresenceStore_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CodexDesktopPresenceStore newInstance() {
    return new CodexDesktopPresenceStore();
  }

  private static final class InstanceHolder {
    static final CodexDesktopPresenceStore_Factory INSTANCE = new CodexDesktopPresenceStore_Factory();
  }
}
