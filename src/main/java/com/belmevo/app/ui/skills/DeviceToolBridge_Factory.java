/*
 * Supplies DeviceToolBridge objects from an Android Context provider and a UnifiedWSManager
 * provider. create stores the two providers. Each get asks both for a value, Context first, and
 * passes them to newInstance, which calls the constructor directly.
 */
package com.belmevo.app.ui.skills;

import android.content.Context;

import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceToolBridge_Factory implements Factory<DeviceToolBridge> {
  private final Provider<Context> contextProvider;

  private final Provider<UnifiedWSManager> wsManagerProvider;

  private DeviceToolBridge_Factory(Provider<Context> contextProvider,
      Provider<UnifiedWSManager> wsManagerProvider) {
    this.contextProvider = contextProvider;
    this.wsManagerProvider = wsManagerProvider;
  }

  @Override
  public DeviceToolBridge get() {
    return newInstance(contextProvider.get(), wsManagerProvider.get());
  }

  public static DeviceToolBridge_Factory create(Provider<Context> contextProvider,
      Provider<UnifiedWSManager> wsManagerProvider) {
    return new DeviceToolBridge_Factory(contextProvider, wsManagerProvider);
  }

  /**
   * Static, so callers that already hold both dependencies can build the bridge without providers.
   */
  public static DeviceToolBridge newInstance(Context context, UnifiedWSManager wsManager) {
    return new DeviceToolBridge(context, wsManager);
  }
}
