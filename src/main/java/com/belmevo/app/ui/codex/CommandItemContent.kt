/*
 * Renders the command at a given index as a CommandCard whose click opens that command's detail
 * through detailItem.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.ui.cc.SkillCard
import com.belmevo.app.ui.cc.CommandCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belmevo.app.data.model.CCCommand

internal class CommandItemContent(
    private val items: List<CCCommand>,
    private val detailItem: MutableState<CodexSkillDetailItem?>,
) {
    @Composable
    fun CommandItem(index: Int) {
        // index must lie within items, or this lookup throws.
        val command = items[index]
        // Keyed on the command, so recompositions showing the same command reuse one opener
        // instance.
        val onClick = remember(command) { CommandDetailOpener(command, detailItem) }
        CommandCard(
            command = command,
            onClick = onClick,
        )
    }
}
