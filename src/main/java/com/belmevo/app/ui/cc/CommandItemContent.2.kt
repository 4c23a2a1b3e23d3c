package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.belmevo.app.data.model.CCCommand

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
                // Trailing space lets typing continue straight into arguments; picking always
                // closes the list.
                onPick("/${cmd.name} ")
                onDismiss()
            },
        )
    }
}
