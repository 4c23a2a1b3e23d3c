/*
 * Builds SkillsViewModel from six dependencies: an Android Context, the cloud API, preferences,
 * the WebSocket manager, the DeviceToolBridge and the agent display mode. create stores one
 * provider per dependency. get resolves all six at call time and forwards them to newInstance,
 * whose parameter order matches the view model constructor. Whether each get receives new or
 * shared dependencies depends on each provider's binding scope, not on this class.
 */
package com.belmevo.app.ui.skills;

import android.content.Context;

import com.belmevo.app.data.local.PreferencesManager;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.websocket.UnifiedWSManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SkillsViewModel_Factory implements Factory<SkillsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<PreferencesManager> prefsProvider;

  private final Provider<UnifiedWSManager> wsManagerProvider;

  private final Provider<DeviceToolBridge> deviceToolBridgeProvider;

  private final Provider<AgentDisplayMode> displayModeProvider;

  /**
   * Private: instances come only through create.
   */
  private SkillsViewModel_Factory(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<PreferencesManager> prefsProvider,
      Provider<UnifiedWSManager> wsManagerProvider,
      Provider<DeviceToolBridge> deviceToolBridgeProvider,
      Provider<AgentDisplayMode> displayModeProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
    this.wsManagerProvider = wsManagerProvider;
    this.deviceToolBridgeProvider = deviceToolBridgeProvider;
    this.displayModeProvider = displayModeProvider;
  }

  @Override
  public SkillsViewModel get() {
    // Providers are queried in constructor-argument order. A provider that throws stops
    // construction before the view model exists.
    return newInstance(contextProvider.get(), apiProvider.get(), prefsProvider.get(), wsManagerProvider.get(), deviceToolBridgeProvider.get(), displayModeProvider.get());
  }

  public static SkillsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<PreferencesManager> prefsProvider,
      Provider<UnifiedWSManager> wsManagerProvider,
      Provider<DeviceToolBridge> deviceToolBridgeProvider,
      Provider<AgentDisplayMode> displayModeProvider) {
    return new SkillsViewModel_Factory(contextProvider, apiProvider, prefsProvider, wsManagerProvider, deviceToolBridgeProvider, displayModeProvider);
  }

  /**
   * The argument order here must stay aligned with create and the constructor, since all are
   * positional.
   */
  public static SkillsViewModel newInstance(Context context, QuanemexCloudAPI api,
      PreferencesManager prefs, UnifiedWSManager wsManager, DeviceToolBridge deviceToolBridge,
      AgentDisplayMode displayMode) {
    return new SkillsViewModel(context, api, prefs, wsManager, deviceToolBridge, displayMode);
  }
}
