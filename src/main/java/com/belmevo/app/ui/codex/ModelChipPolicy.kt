/*
 * Builds the model chip label for Codex drafts, cc drafts and cc sessions. Each path prefers a
 * stored choice, then a matching label from the available models, then a prettified model id, and
 * finally the caller's default label.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.ui.components.EngineModelReducer
import com.belmevo.app.ui.components.EngineModelState

internal object ModelChipPolicy {
    fun codexDraft(
        storedModel: String?,
        storedEffort: String?,
        storedTier: String?,
        state: EngineModelState,
        defaultLabel: String,
        zh: Boolean
    ): String {
        // Precedence is the stored model, then configModelId, then currentModelId; tier follows
        // the same order.
        val model = storedModel ?: state.configModelId ?: state.currentModelId
        val modelLabel = state.availableModels.firstOrNull { it.model == model }?.label
            ?: model?.let(EngineModelReducer::prettify)
            ?: defaultLabel
        val tier = storedTier ?: state.configServiceTier ?: state.currentServiceTier
        return CodexModelPickerPolicy.chipText(modelLabel, storedEffort, tier, zh)
    }

    fun ccDraft(storedModel: String?, state: EngineModelState, defaultLabel: String): String {
        // An empty stored id counts as unset and yields the default label.
        val model = storedModel?.takeIf { it.isNotEmpty() } ?: return defaultLabel
        return state.availableModels.firstOrNull { it.model == model }?.label
            ?: EngineModelReducer.prettify(model)
    }

    fun ccSession(state: EngineModelState, sessionId: String, defaultLabel: String): String {
        return EngineModelReducer.sessionModelLabel(state, sessionId) ?: defaultLabel
    }
}
