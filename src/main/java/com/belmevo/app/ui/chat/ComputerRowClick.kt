/*
 * Click handler for a computer row: a row with a session selects it if it isn't already current,
 * then calls onDismiss; a row without one toggles its expansion.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState

import com.belmevo.app.data.remote.QuanemexCloudAPI

internal class ComputerRowClick(
    private val session: QuanemexCloudAPI.ComputerSessionRow?,
    private val computerSessionId: String,
    private val onSelectComputer: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val row: ComputerSidebarRow,
    private val expansion: MutableState<Map<String, Boolean>>
) : () -> Unit {
    override fun invoke() {
        if (session != null) {
            if (session.id != computerSessionId) onSelectComputer(session.id)
            onDismiss()
        } else {
            // Assigning a new map lets the state see the change; only this row's flag flips.
            expansion.value += row.id to !row.expanded
        }
    }
}
