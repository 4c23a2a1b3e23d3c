/*
 * Builds RingFirmwareUpdater objects for Dagger. create stores a Context provider and a
 * RingManager provider. Each get() pulls one value from each provider and passes them to
 * newInstance, which calls the constructor, so every call yields a new updater.
 */
package com.belmevo.app.ring;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RingFirmwareUpdater_Factory implements Factory<RingFirmwareUpdater> {
  private final Provider<Context> contextProvider;

  private final Provider<RingManager> ringProvider;

  private RingFirmwareUpdater_Factory(Provider<Context> contextProvider,
      Provider<RingManager> ringProvider) {
    this.contextProvider = contextProvider;
    this.ringProvider = ringProvider;
  }

  @Override
  public RingFirmwareUpdater get() {
    // Providers are resolved in constructor order, Context first and then RingManager. If either
    // throws, no updater is built.
    return newInstance(contextProvider.get(), ringProvider.get());
  }

  public static RingFirmwareUpdater_Factory create(Provider<Context> contextProvider,
      Provider<RingManager> ringProvider) {
    return new RingFirmwareUpdater_Factory(contextProvider, ringProvider);
  }

  public static RingFirmwareUpdater newInstance(Context context, RingManager ring) {
    return new RingFirmwareUpdater(context, ring);
  }
}
