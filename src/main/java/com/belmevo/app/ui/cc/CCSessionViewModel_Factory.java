/*
 * Builds CCSessionViewModel from ten providers: the application context, the cloud API, the
 * end-to-end codec and key store, display mode, presence, accessory manager, engine models,
 * new-session configuration and work devices. create() captures the providers. get() resolves each
 * one, and newInstance() passes the values to the constructor in the same fixed order.
 */
package com.belmevo.app.ui.cc;

import android.content.Context;

import com.belmevo.app.accessory.QuanemexAccessoryManager;
import com.belmevo.app.data.crypto.E2ECodec;
import com.belmevo.app.data.crypto.E2EKeyStore;
import com.belmevo.app.data.local.AgentWorkDeviceStore;
import com.belmevo.app.data.local.NewSessionConfigStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.ui.components.EngineModelStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CCSessionViewModel_Factory implements Factory<CCSessionViewModel> {
  /**
   * Supplies the Context that newInstance() receives as appContext.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<E2ECodec> e2eCodecProvider;

  private final Provider<E2EKeyStore> e2eKeyStoreProvider;

  /**
   * AgentDisplayMode has its own factory in this package, which takes preferences, the API and the
   * subscription store.
   */
  private final Provider<AgentDisplayMode> agentDisplayModeProvider;

  private final Provider<CcPresenceStore> presenceStoreProvider;

  private final Provider<QuanemexAccessoryManager> accessoryManagerProvider;

  private final Provider<EngineModelStore> engineModelsProvider;

  private final Provider<NewSessionConfigStore> newSessionConfigProvider;

  private final Provider<AgentWorkDeviceStore> workDevicesProvider;

  /**
   * Only stores the providers. Nothing is resolved until get(), so creating the factory builds no
   * dependency.
   */
  private CCSessionViewModel_Factory(Provider<Context> appContextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<E2ECodec> e2eCodecProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<CcPresenceStore> presenceStoreProvider,
      Provider<QuanemexAccessoryManager> accessoryManagerProvider,
      Provider<EngineModelStore> engineModelsProvider,
      Provider<NewSessionConfigStore> newSessionConfigProvider,
      Provider<AgentWorkDeviceStore> workDevicesProvider) {
    this.appContextProvider = appContextProvider;
    this.apiProvider = apiProvider;
    this.e2eCodecProvider = e2eCodecProvider;
    this.e2eKeyStoreProvider = e2eKeyStoreProvider;
    this.agentDisplayModeProvider = agentDisplayModeProvider;
    this.presenceStoreProvider = presenceStoreProvider;
    this.accessoryManagerProvider = accessoryManagerProvider;
    this.engineModelsProvider = engineModelsProvider;
    this.newSessionConfigProvider = newSessionConfigProvider;
    this.workDevicesProvider = workDevicesProvider;
  }

  @Override
  public CCSessionViewModel get() {
    // Java evaluates arguments left to right, so the providers are queried in field order, from
    // context to work devices. A provider that throws stops the build before the later providers
    // run. Every call returns a new view model.
    return newInstance(appContextProvider.get(), apiProvider.get(), e2eCodecProvider.get(), e2eKeyStoreProvider.get(), agentDisplayModeProvider.get(), presenceStoreProvider.get(), accessoryManagerProvider.get(), engineModelsProvider.get(), newSessionConfigProvider.get(), workDevicesProvider.get());
  }

  /**
   * The ten provider types are all distinct, so passing them in the wrong order fails to compile
   * instead of wiring the wrong dependency.
   */
  public static CCSessionViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<E2ECodec> e2eCodecProvider,
      Provider<E2EKeyStore> e2eKeyStoreProvider,
      Provider<AgentDisplayMode> agentDisplayModeProvider,
      Provider<CcPresenceStore> presenceStoreProvider,
      Provider<QuanemexAccessoryManager> accessoryManagerProvider,
      Provider<EngineModelStore> engineModelsProvider,
      Provider<NewSessionConfigStore> newSessionConfigProvider,
      Provider<AgentWorkDeviceStore> workDevicesProvider) {
    return new CCSessionViewModel_Factory(appContextProvider, apiProvider, e2eCodecProvider, e2eKeyStoreProvider, agentDisplayModeProvider, presenceStoreProvider, accessoryManagerProvider, engineModelsProvider, newSessionConfigProvider, workDevicesProvider);
  }

  /**
   * Builds the view model from values that are already resolved, with no providers involved; get()
   * also goes through this method.
   */
  public static CCSessionViewModel newInstance(Context appContext, QuanemexCloudAPI api,
      E2ECodec e2eCodec, E2EKeyStore e2eKeyStore, AgentDisplayMode agentDisplayMode,
      CcPresenceStore presenceStore, QuanemexAccessoryManager accessoryManager,
      EngineModelStore engineModels, NewSessionConfigStore newSessionConfig,
      AgentWorkDeviceStore workDevices) {
    return new CCSessionViewModel(appContext, api, e2eCodec, e2eKeyStore, agentDisplayMode, presenceStore, accessoryManager, engineModels, newSessionConfig, workDevices);
  }
}
