/*
 * Builds CcEntryBus, which needs no dependencies. create() returns one shared factory held in
 * InstanceHolder, while each get() constructs a new CcEntryBus.
 */
package com.belmevo.app.ui.cc;

import dagger.internal.Factory;

public final class CcEntryBus_Factory implements Factory<CcEntryBus> {
  @Override
  public CcEntryBus get() {
    return newInstance();
  }

  public static CcEntryBus_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CcEntryBus newInstance() {
    return new CcEntryBus();
  }

  private static final class InstanceHolder {
    static final CcEntryBus_Factory INSTANCE = new CcEntryBus_Factory();
  }
}
