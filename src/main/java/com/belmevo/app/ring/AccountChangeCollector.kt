package com.belmevo.app.ring

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// Collector started by RingManager: logs out when the value changes away from a previous non-null one,
// then auto-connects whenever the new value is non-null.
internal class AccountChangeCollector(
    private val previous: Ref.ObjectRef<String?>,
    private val manager: RingManager,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val before = previous.element
        // Logout runs only when leaving a non-null account, so switching between two accounts logs
        // out first.
        if (before != null && value != before) withContext(Dispatchers.Main) { manager.onLogout() }
        previous.element = value
        // A repeated, unchanged value still reconnects without a logout.
        if (value != null) withContext(Dispatchers.Main) { manager.autoConnect() }
    }
}
