/*
 * Stores Lazy wrappers in QuanemexApplication's cloudApi and ringManager fields; DoubleCheck.lazy
 * defers building each dependency until its first get() and then returns that same instance.
 */
package com.belmevo.app;

import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.ring.RingManager;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

/**
 * Fills QuanemexApplication's injected fields after the object exists.
 */
public final class QuanemexApplication_MembersInjector implements MembersInjector<QuanemexApplication> {
  /**
   * Held, not called, at construction; injectMembers wraps them afresh each time it runs.
   */
  private final Provider<QuanemexCloudAPI> cloudApiProvider;

  private final Provider<RingManager> ringManagerProvider;

  private QuanemexApplication_MembersInjector(Provider<QuanemexCloudAPI> cloudApiProvider,
      Provider<RingManager> ringManagerProvider) {
    this.cloudApiProvider = cloudApiProvider;
    this.ringManagerProvider = ringManagerProvider;
  }

  @Override
  public void injectMembers(QuanemexApplication instance) {
    // A new Lazy per call, so two injected instances never share one memoizing holder.
    injectCloudApi(instance, DoubleCheck.lazy(cloudApiProvider));
    injectRingManager(instance, DoubleCheck.lazy(ringManagerProvider));
  }

  public static MembersInjector<QuanemexApplication> create(
      Provider<QuanemexCloudAPI> cloudApiProvider, Provider<RingManager> ringManagerProvider) {
    return new QuanemexApplication_MembersInjector(cloudApiProvider, ringManagerProvider);
  }

  /**
   * Static and public so a caller can set the field with any Lazy it already has.
   */
  public static void injectCloudApi(QuanemexApplication instance, Lazy<QuanemexCloudAPI> cloudApi) {
    instance.cloudApi = cloudApi;
  }

  public static void injectRingManager(QuanemexApplication instance, Lazy<RingManager> ringManager) {
    instance.ringManager = ringManager;
  }
}
