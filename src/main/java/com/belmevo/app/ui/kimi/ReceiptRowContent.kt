/*
 * Renders one lazy-list row for a map entry whose value is a status word: a status label, then
 * optional Verify and Cancel buttons whose clicks go to the store. Reading state.value during
 * composition makes the row recompose when online, canCancel or canAct change.
 */
package com.belmevo.app.ui.kimi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ReceiptRowContent(
    private val items: List<Map.Entry<String, String>>,
    private val store: KimiStore,
    private val state: State<KimiState>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException if index is outside items, so the caller must pass
        // indices within the list.
        val entry = items[index]
        androidx.compose.foundation.layout.Row(
            verticalAlignment = androidx.compose.ui.Alignment.Top,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
        ) {
            // Each label is passed to copy in Chinese and English, and any other value, such as
            // "done", gets the needs-verification label.
            Text(
                when (entry.value) {
                    "dispatching" -> copy("执行中", "Running")
                    "queued" -> copy("排队中", "Queued")
                    "rejected" -> copy("未接受此输入", "Input was not accepted")
                    else -> copy("状态待核实", "Status needs verification")
                },
                style = androidx.compose.material3.MaterialTheme.typography.labelMedium
            )
            if (ManagedAgentReceipt.needsReconciliation(entry.value)) {
                // Keyed on store, so the click object survives recomposition and is rebuilt only
                // when the store changes.
                val reconcile = remember(store) { ReconcileClick(store) }
                androidx.compose.material3.TextButton(
                    onClick = reconcile,
                    enabled = state.value.online
                ) {
                    Text(copy("核实", "Verify"))
                }
            }
            if (entry.value == "queued" && state.value.canCancel) {
                // Also keyed on entry, so a different queued entry gets its own click object.
                val cancel = remember(store, entry) { CancelQueuedClick(store, entry) }
                androidx.compose.material3.TextButton(
                    onClick = cancel,
                    enabled = state.value.canAct
                ) {
                    Text(copy("取消", "Cancel"))
                }
            }
        }
    }
}
