/*
 * Packages the switch sheet's model-pick handler as an (EngineModelOption) -> Unit object, so it
 * can be passed wherever a lambda is expected. The constructor captures engine, session id,
 * current effort and service tier, draft and disabled flags, the stores and the Codex settings.
 * Each invocation forwards them, with the tapped option, to modelSwitchSheetSelect.
 */
package com.belmevo.app.ui.session

import androidx.compose.runtime.MutableState
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.model.EngineModelOption
import com.belmevo.app.ui.codex.CodexSessionSettingsController
import com.belmevo.app.ui.codex.CodexSettingsState
import com.belmevo.app.ui.components.EngineModelStore

/**
 * Captured values are snapshots taken at construction, while drillDelegate and
 * switchedLabelDelegate are shared state holders whose updates are visible outside this object.
 */
internal class ModelSwitchSheetSelectRef(
    private val selectionDisabled: Boolean,
    private val engine: String,
    private val options: List<EngineModelOption>,
    private val selectedEffort: String,
    private val codexExisting: Boolean,
    private val codexState: CodexSettingsState,
    private val codexSettings: CodexSessionSettingsController?,
    private val isDraft: Boolean,
    private val engineModels: EngineModelStore,
    private val sessionId: String,
    private val config: NewSessionConfigStore,
    private val selectedServiceTier: String,
    private val drillDelegate: MutableState<String>,
    private val switchedLabelDelegate: MutableState<String>,
    private val zh: Boolean,
) : (EngineModelOption) -> Unit {
    override fun invoke(p1: EngineModelOption) = modelSwitchSheetSelect(
        selectionDisabled = selectionDisabled,
        engine = engine,
        options = options,
        selectedEffort = selectedEffort,
        codexExisting = codexExisting,
        codexState = codexState,
        codexSettings = codexSettings,
        isDraft = isDraft,
        engineModels = engineModels,
        sessionId = sessionId,
        config = config,
        selectedServiceTier = selectedServiceTier,
        drillDelegate = drillDelegate,
        switchedLabelDelegate = switchedLabelDelegate,
        zh = zh,
        opt = p1,
    )
}
