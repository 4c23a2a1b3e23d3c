/*
 * Creates PhoneMicrophoneOwner, which takes no dependencies. One field-less factory instance is
 * shared through the holder class, and each get calls the no-argument constructor.
 */
package com.belmevo.app.voice;

import dagger.internal.Factory;

public final class PhoneMicrophoneOwner_Factory implements Factory<PhoneMicrophoneOwner> {
  @Override
  public PhoneMicrophoneOwner get() {
    return newInstance();
  }

  public static PhoneMicrophoneOwner_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PhoneMicrophoneOwner newInstance() {
    return new PhoneMicrophoneOwner();
  }

  private static final class InstanceHolder {
    static final PhoneMicrophoneOwner_Factory INSTANCE = new PhoneMicrophoneOwner_Factory();
  }
}
