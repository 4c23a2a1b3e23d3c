/*
 * Builds ShareDeliveryViewModel instances for Dagger, keeping one Provider for each of the view
 * model's nine constructor arguments. create stores the providers without calling them. Each get
 * then asks every provider for a value and hands the values, in constructor order, to newInstance,
 * which calls the constructor directly. Whether a dependency is shared between view models or made
 * new for each one depends on how its Provider is bound, not on this class.
 */
package com.belmevo.app.ui.share;

import com.belmevo.app.data.local.AgentWorkDeviceStore;
import com.belmevo.app.data.remote.QuanemexCloudAPI;
import com.belmevo.app.data.subscription.AccountSubscriptionStore;
import com.belmevo.app.ui.cc.AgentDisplayMode;
import com.belmevo.app.ui.dsh.DshStore;
import com.belmevo.app.ui.kimi.KimiStore;
import com.belmevo.app.ui.kimi.OpenCodeStore;
import com.belmevo.app.ui.pi.PiStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ShareDeliveryViewModel_Factory implements Factory<ShareDeliveryViewModel> {
  /**
   * Supplies the ShareHandoffStore argument. ShareToAgentViewModel_Factory asks for the same type,
   * so both view models get a store through the same kind of binding.
   */
  private final Provider<ShareHandoffStore> storeProvider;

  private final Provider<QuanemexCloudAPI> apiProvider;

  private final Provider<AccountSubscriptionStore> accountsProvider;

  private final Provider<AgentDisplayMode> displayModeProvider;

  private final Provider<KimiStore> kimiProvider;

  private final Provider<OpenCodeStore> openCodeProvider;

  private final Provider<PiStore> piProvider;

  private final Provider<DshStore> dshProvider;

  private final Provider<AgentWorkDeviceStore> workDevicesProvider;

  /**
   * Private, so instances come only through create. It only stores the providers; nothing is
   * resolved until get runs.
   */
  private ShareDeliveryViewModel_Factory(Provider<ShareHandoffStore> storeProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AgentDisplayMode> displayModeProvider, Provider<KimiStore> kimiProvider,
      Provider<OpenCodeStore> openCodeProvider, Provider<PiStore> piProvider,
      Provider<DshStore> dshProvider, Provider<AgentWorkDeviceStore> workDevicesProvider) {
    this.storeProvider = storeProvider;
    this.apiProvider = apiProvider;
    this.accountsProvider = accountsProvider;
    this.displayModeProvider = displayModeProvider;
    this.kimiProvider = kimiProvider;
    this.openCodeProvider = openCodeProvider;
    this.piProvider = piProvider;
    this.dshProvider = dshProvider;
    this.workDevicesProvider = workDevicesProvider;
  }

  @Override
  public ShareDeliveryViewModel get() {
    // Resolves every provider again on each call, so two view models built by this factory share a
    // dependency only if its provider returns the same object. All nine parameter types differ, so
    // putting the arguments in the wrong order here would fail to compile rather than silently
    // swap them.
    return newInstance(storeProvider.get(), apiProvider.get(), accountsProvider.get(), displayModeProvider.get(), kimiProvider.get(), openCodeProvider.get(), piProvider.get(), dshProvider.get(), workDevicesProvider.get());
  }

  /**
   * Stores the providers without checking them. A null provider is not caught here; it surfaces as
   * a NullPointerException on the first get.
   */
  public static ShareDeliveryViewModel_Factory create(Provider<ShareHandoffStore> storeProvider,
      Provider<QuanemexCloudAPI> apiProvider, Provider<AccountSubscriptionStore> accountsProvider,
      Provider<AgentDisplayMode> displayModeProvider, Provider<KimiStore> kimiProvider,
      Provider<OpenCodeStore> openCodeProvider, Provider<PiStore> piProvider,
      Provider<DshStore> dshProvider, Provider<AgentWorkDeviceStore> workDevicesProvider) {
    return new ShareDeliveryViewModel_Factory(storeProvider, apiProvider, accountsProvider, displayModeProvider, kimiProvider, openCodeProvider, piProvider, dshProvider, workDevicesProvider);
  }

  /**
   * Takes values that are already resolved and involves no provider, so any caller holding the
   * nine dependencies can build the view model directly.
   */
  public static ShareDeliveryViewModel newInstance(ShareHandoffStore store, QuanemexCloudAPI api,
      AccountSubscriptionStore accounts, AgentDisplayMode displayMode, KimiStore kimi,
      OpenCodeStore openCode, PiStore pi, DshStore dsh, AgentWorkDeviceStore workDevices) {
    return new ShareDeliveryViewModel(store, api, accounts, displayMode, kimi, openCode, pi, dsh, workDevices);
  }
}
