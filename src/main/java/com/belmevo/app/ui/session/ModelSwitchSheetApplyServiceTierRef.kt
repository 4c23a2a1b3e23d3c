/*
 * Wraps the service-tier apply action as a function object: the constructor captures the model
 * sheet's current selection, config store, Codex settings and two mutable states, and each call
 * passes them with the chosen tier string to modelSwitchSheetApplyServiceTier.
 */
package com.belmevo.app.ui.session

import androidx.compose.runtime.MutableState
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.model.EngineModelOption
import com.belmevo.app.ui.codex.CodexSessionSettingsController
import com.belmevo.app.ui.codex.CodexSettingsState

/**
 * Plain values are fixed when the object is built, so a changed selection needs a new instance;
 * the two MutableState fields are shared holders, so writes through them reach every reader of
 * those states.
 */
internal class ModelSwitchSheetApplyServiceTierRef(
    private val selectionDisabled: Boolean,
    private val isDraft: Boolean,
    private val config: NewSessionConfigStore,
    private val options: List<EngineModelOption>,
    private val selectedModelLabel: String,
    private val selectedEffort: String,
    private val codexExisting: Boolean,
    private val codexState: CodexSettingsState,
    private val codexSettings: CodexSessionSettingsController?,
    private val selectedModelId: String,
    private val zh: Boolean,
    private val switchedLabelDelegate: MutableState<String>,
    private val drillDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * p1 is the tier picked in the sheet and is forwarded as value.
     */
    override fun invoke(p1: String) = modelSwitchSheetApplyServiceTier(
        selectionDisabled = selectionDisabled,
        isDraft = isDraft,
        config = config,
        options = options,
        selectedModelLabel = selectedModelLabel,
        selectedEffort = selectedEffort,
        codexExisting = codexExisting,
        codexState = codexState,
        codexSettings = codexSettings,
        selectedModelId = selectedModelId,
        zh = zh,
        switchedLabelDelegate = switchedLabelDelegate,
        drillDelegate = drillDelegate,
        value = p1,
    )
}
