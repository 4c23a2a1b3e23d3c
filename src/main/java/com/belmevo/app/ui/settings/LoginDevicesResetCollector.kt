/*
 * Clears all login-device and computer-link state in the settings view model whenever the emitted
 * subscription account differs from the recorded login-devices owner.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.subscription.SubscriptionAccount

import kotlinx.coroutines.flow.FlowCollector

internal class LoginDevicesResetCollector(private val viewModel: SettingsViewModel) : FlowCollector<SubscriptionAccount?> {
    override suspend fun emit(value: SubscriptionAccount?) {
        // An equal account, including null while no owner is recorded, keeps the loaded state.
        if (value == viewModel.loginDevicesOwner) return
        // Owner becomes null, not the new account, so a later non-null emission resets again.
        viewModel.loginDevicesOwner = null
        viewModel._loginDevices.value = emptyList()
        viewModel._loginDevicesHasSuccessfulLoad.value = false
        viewModel._loginDevicesError.value = null
        viewModel._loginDevicesLoading.value = false
        viewModel.computerLinkGeneration++
        viewModel._computerLinkRows.value = emptyMap()
        viewModel._computerLinkLoadFailed.value = false
        viewModel._computerLinkEntries.value = emptyList()
        viewModel._computerLinkLoaded.value = false
        viewModel._killSwitch.value = KillSwitchUi()
        viewModel.closeComputerLinkActivity()
    }
}
