/*
 * Chooses the effort levels a new-session picker offers and the display names for "cc" levels.
 */
package com.belmevo.app.ui.session

import com.belmevo.app.data.local.CCEffortValue
import com.belmevo.app.ui.codex.CodexModelPickerPolicy
import com.belmevo.app.util.L10n

object NewSessionEffortPolicy {
    fun levels(
        engine: String,
        selectedModel: String?,
        catalog: List<Pair<String, String>>,
        effort: String,
    ): List<String> {
        // "cc" gets the fixed CCEffortValue list. Other engines use the model's efforts, or just
        // the current effort if none come back, e.g. "high" gives ["high"].
        return if (engine == "cc") CCEffortValue.levels
        else CodexModelPickerPolicy.availableEfforts(selectedModel, catalog).ifEmpty {
            listOf(effort)
        }
    }

    /**
     * Unlisted levels are shown with an upper-cased first letter, e.g. "turbo" becomes "Turbo".
     */
    fun ccLevelName(level: String): String = when (level) {
        "low"     -> L10n.ccEffortLow
        "medium"  -> L10n.ccEffortMedium
        "high"    -> L10n.ccEffortHigh
        "max"     -> L10n.ccEffortMax
        "xhigh"   -> L10n.ccEffortXHigh
        "minimal" -> L10n.ccEffortMinimal
        else      -> level.replaceFirstChar { it.uppercase() }
    }
}
