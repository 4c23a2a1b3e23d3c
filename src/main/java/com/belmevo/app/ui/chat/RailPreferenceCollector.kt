package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ControlDevicePreference
import kotlinx.coroutines.flow.FlowCollector

// Applies a rail preference only when it belongs to the current rail account.
internal class RailPreferenceCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<Pair<String, ControlDevicePreference>> {
    override suspend fun emit(value: Pair<String, ControlDevicePreference>) {
        val (accountId, preference) = value
        // The rail account is noted before the comparison, so preferences for any other account
        // are dropped.
        viewModel.noteRailAccount()
        if (accountId != viewModel.railAccountId) return
        viewModel.applyAuthoritativeRailPreference(preference)
    }
}
