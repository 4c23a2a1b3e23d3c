/*
 * Builds DebugLogViewModel, which takes no dependencies. The factory needs no providers, so one
 * shared factory serves every request, while get() still makes a new view model on each call.
 */
package com.belmevo.app.ui.settings;

import dagger.internal.Factory;

public final class DebugLogViewModel_Factory implements Factory<DebugLogViewModel> {
  @Override
  public DebugLogViewModel get() {
    return newInstance();
  }

  public static DebugLogViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DebugLogViewModel newInstance() {
    return new DebugLogViewModel();
  }

  private static final class InstanceHolder {
    static final DebugLogViewModel_Factory INSTANCE = new DebugLogViewModel_Factory();
  }
}
