/*
 * Builds command-list entries in two ways: a class invoked per index that writes a detail entry
 * into shared state on tap, and a LazyListScope extension that adds one keyed row per command,
 * picking and then dismissing on tap.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belmevo.app.data.model.CCCommand
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * Item content for the commands list: a card that opens the command's detail when tapped.
 */
internal class CommandItemContent(
    private val items: List<Any?>,
    private val detailItem: MutableState<CCSkillDetailItem?>,
){
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The item at i must be a CCCommand, or the cast throws.
        val cmd = items[i] as CCCommand
        CommandCard(command = cmd, onClick = {
            detailItem.value = CCSkillDetailItem(cmd.name, cmd.description ?: "", cmd.scope ?: "", true)
        })
    }
}

internal fun LazyListScope.CommandItemContent(
    items: List<CCCommand>,
    key: (CCCommand) -> Any,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    items(items, key = key) { cmd ->
        CommandRow(
            cmd,
            {
                // A command named help yields "/help " with a trailing space.
                onPick("/${cmd.name} ")
                onDismiss()
            },
        )
    }
}
