/*
 * Forwards each emitted account id, including null, to the settings view model's account-change
 * handler.
 */
package com.belmevo.app.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class AccountChangeCollector(private val viewModel: SettingsViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) = viewModel.onAccountChanged(value)
}
