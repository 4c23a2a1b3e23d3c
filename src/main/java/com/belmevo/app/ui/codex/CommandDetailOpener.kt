/*
 * A click handler that, when invoked, writes into the shared detailItem state a detail item built
 * from one command, with isCommand true and a null description or scope turned into an empty
 * string.
 */
package com.belmevo.app.ui.codex

import androidx.compose.runtime.MutableState

import com.belmevo.app.data.model.CCCommand

internal class CommandDetailOpener(
    private val command: CCCommand,
    private val detailItem: MutableState<CodexSkillDetailItem?>,
) : Function0<Unit> {
    override fun invoke() {
        detailItem.value =
            CodexSkillDetailItem(
                name = command.name,
                description = command.description.orEmpty(),
                source = command.scope.orEmpty(),
                isCommand = true,
            )
    }
}
