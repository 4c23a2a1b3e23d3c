/*
 * Builds the localized model chip text from the stored selection, or a loading or not-synced
 * placeholder when there is no selection.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.ui.components.EngineModelReducer
import com.belmevo.app.util.L10n

fun CodexSettingsState.chipLabel(zh: Boolean = L10n.isZh()): String {
    val selection = settings?.selection
    return if (selection != null) {
        // The first catalog entry with the same model id supplies the label, whatever its effort
        // or tier.
        val label = catalog.firstOrNull { it.selection.model == selection.model }?.label
            ?: EngineModelReducer.prettify(selection.model)
        CodexModelPickerPolicy.chipText(
            label,
            selection.effort,
            selection.serviceTier,
            zh,
        ) +
            if (fresh) "" else if (zh) " · 未同步" else " · Not synced"
    } else if (reading) {
        if (zh) "模型…" else "Model…"
    } else if (zh) "模型未同步" else "Model not synced"
}
