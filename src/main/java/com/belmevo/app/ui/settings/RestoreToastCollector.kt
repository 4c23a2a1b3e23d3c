package com.belmevo.app.ui.settings

import com.belmevo.app.util.L10n

import kotlinx.coroutines.flow.FlowCollector

/**
 * On each signal, shows the generic restore toast and refreshes the pending unbinds.
 */
internal class RestoreToastCollector(private val viewModel: SettingsViewModel) : FlowCollector<Unit?> {
    override suspend fun emit(value: Unit?) {
        // tryEmit never suspends, so a full buffer drops the toast while the refresh still runs.
        viewModel._restoreToast.tryEmit(L10n.unbindRestoredGeneric)
        viewModel.refreshPendingUnbinds()
    }
}
