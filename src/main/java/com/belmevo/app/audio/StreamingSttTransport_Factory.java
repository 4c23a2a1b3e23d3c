/*
 * Dagger factory for StreamingSttTransport, which takes no dependencies, so one factory object
 * serves all callers.
 */
package com.belmevo.app.audio;

import dagger.internal.Factory;

public final class StreamingSttTransport_Factory implements Factory<StreamingSttTransport> {
  @Override
  public StreamingSttTransport get() {
    return newInstance();
  }

  public static StreamingSttTransport_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StreamingSttTransport newInstance() {
    return new StreamingSttTransport();
  }

  /**
   * The holder class delays creating that single factory until create() first uses it.
   */
  private static final class InstanceHolder {
    static final StreamingSttTransport_Factory INSTANCE = new StreamingSttTransport_Factory();
  }
}
